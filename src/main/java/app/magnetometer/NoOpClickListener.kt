/*
 * Dialog click listener that does nothing when a button is pressed.
 */
package app.magnetometer

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
    }
}
