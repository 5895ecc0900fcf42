/*
 * Binds a list of strings to list_item_view rows. Tapping a row shows its string in a toast and
 * opens a FileDetailFragment for it. The row text is the only link to the detail: onClick reads it
 * back and passes it under the key "file".
 */
package app.magnetometer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.pririvo.android.physicstoolboxmagnetometer.R

class FileListAdapter(data: List<String>) :
    RecyclerView.Adapter<FileListAdapter.ViewHolder>() {
    private val items: List<String> = data

    // Get the size of the dataset
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        pos: Int
    ) {
        // onClick later reads this text back as the value it passes on.
        holder.textView.text = items[pos]
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_item_view, parent, false)
    )

    class ViewHolder(
        view: View
    ) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        val textView: TextView

        init {
            view.setOnClickListener(this)
            textView = view.findViewById(R.id.textview)
        }

        override fun onClick(view: View) {
            Toast.makeText(view.context, textView.text, Toast.LENGTH_SHORT).show()

            // Throws ClassCastException unless the row view's context is an AppCompatActivity.
            val activity = view.context as AppCompatActivity
            val myFragment = FileDetailFragment()
            val args = Bundle()
            args.putString("file", textView.text.toString())

            //added data to pass to fragment
            myFragment.arguments = args
            // The detail replaces what is in fragment_frame and goes on the back stack, so Back
            // returns to the list.
            activity.supportFragmentManager.beginTransaction().replace(
                R.id.fragment_frame,
                myFragment
            ).addToBackStack(null).commit()
        }
    }
}
