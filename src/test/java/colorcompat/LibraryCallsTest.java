/*
 * Checks, under Robolectric, that ColorResources resolves an appcompat colour state list and a
 * drawable from resource ids. It also checks that the CollectionToArrayKt toArray helpers follow
 * the java.util.Collection.toArray contract for fresh and supplied arrays.
 */
package colorcompat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import com.pririvo.android.physicstoolboxmagnetometer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.util.CollectionToArrayKt;

/** The colour and drawable loaders and the toArray helpers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    @Test
    public void colorResourcesLoadColoursAndDrawables() {
        Context context = RuntimeEnvironment.getApplication();
        ColorStateList colours = ColorResources.loadColorStateList(context, androidx.appcompat.R.color.abc_primary_text_material_dark);
        assertEquals(0xFFFFFFFF, colours.getColorForState(new int[] {android.R.attr.state_enabled}, 0));
        // An empty state set does not carry state_enabled, so the disabled colour is expected here
        // rather than full white.
        assertEquals(0x4DFFFFFF, colours.getColorForState(new int[0], 0));
        Drawable play = ColorResources.loadDrawable(context, R.drawable.play);
        // The shadow records the resource id a drawable was created from, which shows loadDrawable
        // used exactly this id.
        assertEquals(R.drawable.play, shadowOf(play).getCreatedFromResId());
    }

    @Test
    public void toArrayCopiesIntoNewOrGivenArrays() {
        assertArrayEquals(new Object[] {"a", "b", "c"}, CollectionToArrayKt.toArray(List.of("a", "b", "c")));
        // Two separate empty inputs give the same instance, so empty collections are expected to
        // share one empty array.
        assertSame(CollectionToArrayKt.toArray(List.of()), CollectionToArrayKt.toArray(new ArrayList<>()));

        String[] roomy = {"x", "x", "x", "x"};
        // A target with room to spare is filled in place and returned: two elements in four slots
        // give a, b, then null right after the last element, and the fourth slot keeps x.
        assertSame(roomy, CollectionToArrayKt.toArray(List.of("a", "b"), roomy));
        assertArrayEquals(new String[] {"a", "b", null, "x"}, roomy);

        // A target that is too small is passed over for a new array of exact size two with the
        // same runtime component type.
        Object[] grown = CollectionToArrayKt.toArray(List.of("a", "b"), new String[1]);
        assertEquals(String[].class, grown.getClass());
        assertArrayEquals(new String[] {"a", "b"}, grown);
    }
}
