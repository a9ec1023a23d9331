/*
 * Checks the main screen's first state and how AspectRatioImageView sizes itself. measuredSize
 * builds a bare view with a 200x100 drawable and one fixedDimension value, measures it, and
 * returns one of its measured sides. The last test places the view in a 400x400 FrameLayout whose
 * id the view's parentId attribute names, so widthRatio is taken from that ancestor.
 */
package com.syvivel.adekberjilbabungu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTitleTracksAndControls() {
        Device device = new Device();
        Audio522060 screen = device.launch(null);

        // Before any track is chosen the screen offers play, not pause, and shows "No track" with
        // a "0:00" length.
        assertEquals("Audio", screen.getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Audio522060_track_titles);
        // Each title in the title array appears as a row, in the same order.
        assertEquals(titles.length, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) device.row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        assertTrue(device.shows(R.id.play));
        assertFalse(device.shows(R.id.pause));
        assertEquals("No track", device.text(R.id.track_title));
        assertEquals("0:00", device.text(R.id.time_total));
        assertNotNull(device.menu().findItem(R.id.refresh));
        assertNotNull(device.menu().findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on));
    }

    /**
     * height picks the measured height to return, otherwise the width.
     */
    private static int measuredSize(String fixed, int widthSpec, int heightSpec, boolean height) {
        AspectRatioImageView view = new AspectRatioImageView(Robolectric.setupActivity(android.app.Activity.class),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fixedDimension, fixed).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return height ? view.getMeasuredHeight() : view.getMeasuredWidth();
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawable() {
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int atMost1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        // Width fixed at an exact 300, so the 2:1 drawable gives a height of 300 / 2 = 150.
        assertEquals(150, measuredSize("width", exactly300, atMost1000, true));
        // Height fixed at an exact 300 gives a width of 600, within the AT_MOST 1000 bound.
        assertEquals(600, measuredSize("height", atMost1000, exactly300, false));
        // With both fixed at 300 the width is kept at 300 and the height still follows the ratio,
        // 150.
        assertEquals(150, measuredSize("width|height", exactly300, exactly300, true));
        assertEquals(300, measuredSize("width|height", exactly300, exactly300, false));
    }

    @Test
    public void aspectRatioImageViewKeepsWithinItsAncestor() {
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        FrameLayout ancestor = new FrameLayout(activity);
        // Takes the id that the view's parentId attribute names, so the view finds this layout as
        // its ancestor.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedDimension, "width").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentId, "@id/recycler").build());
        ancestor.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The 300 px exact width is not used: the ancestor's width decides, as the comment below
        // traces.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Half the ancestor's 400 px is 200 px of width, so the 2:1 image is 100 px high.
        assertEquals(100, view.getMeasuredHeight());
    }
}
