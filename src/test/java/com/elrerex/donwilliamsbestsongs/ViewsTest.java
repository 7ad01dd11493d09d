/*
 * Robolectric tests for the app's view classes and its Glide module. measure builds an
 * AspectRatioImageView from attributes, gives it a 200x100 drawable and 10 px padding inside a
 * 420x320 FrameLayout whose id is its parentId, measures it with the given specs and returns
 * "WxH". The expected sizes show how the view keeps the image's 2:1 aspect under parent specs,
 * ratios and the ancestor's size. The last test checks that DetachingRecyclerView drops its
 * adapter when removed from the window.
 */
package com.elrerex.donwilliamsbestsongs;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test // the Glide module asks for ARGB_8888 decoding
    public void glideDecodesArgb8888() {
        GlideBuilder builder = new GlideBuilder();
        new GlideConfiguration().a(builder);
        // g is the decode format field the module sets on the builder.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }

    static String measure(String aspect, String widthRatio, String heightRatio, int w, int wMode, int h, int hMode) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, aspect).addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.parentId, "@id/root").build());
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        view.setImageDrawable(d);
        view.setPadding(10, 10, 10, 10);
        FrameLayout root = new FrameLayout(view.getContext());
        root.setId(R.id.root);
        root.setLayoutParams(new ViewGroup.LayoutParams(420, 320));
        root.addView(view);
        view.measure(makeMeasureSpec(w, wMode), makeMeasureSpec(h, hMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test // a 200x100 image with 10px padding: height from width, width from height, both, and an ancestor limit
    public void aspectRatioImageViewKeepsImageAspect() {
        // Width 320 exact leaves 300 of content, a 2:1 image is then 150 high, plus 20 padding
        // gives 170.
        assertEquals("320x170", measure("width", "1", "1", 320, EXACTLY, 999, AT_MOST));
        assertEquals("220x120", measure("height", "1", "1", 999, AT_MOST, 120, EXACTLY));
        // Within 420x320, width 420 leaves 400 of content, 200 high, 220 with padding, which fits
        // under 320.
        assertEquals("420x220", measure("width|height", "1", "1", 420, AT_MOST, 320, AT_MOST));
        // Height ratio 0.5 of the root's 320 gives 160, leaving 140 of content; 2:1 makes 280
        // wide, 300 with padding.
        assertEquals("300x160", measure("width|height", "1", "0.5", 999, AT_MOST, 999, AT_MOST));
    }

    @Test // an UNSPECIFIED height of 0, as in a scrolling list, sets no limit; a side cut by the ancestor is measured cut
    public void aspectRatioImageViewLimits() {
        // Height 0 with UNSPECIFIED adds no limit, so only the 420 width counts: 400 content, 200
        // high, 220 with padding.
        assertEquals("420x220", measure("width|height", "1", "1", 420, EXACTLY, 0, UNSPECIFIED));
        // Width ratio 0.5 of the root's 420 gives 210 despite the exact 999: 190 content, 95 high,
        // 115 with padding.
        assertEquals("210x115", measure("width", "0.5", "1", 999, EXACTLY, 999, AT_MOST));
        // Height ratio 0.5 of 320 caps the exact 999 at 160, and the width follows as 300.
        assertEquals("300x160", measure("height", "1", "0.5", 999, AT_MOST, 999, EXACTLY));
    }

    @Test // leaving the window drops the adapter
    public void detachingRecyclerViewDropsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(list);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // Returning null is harmless, since with no items no holder is ever created.
                return null;
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 0;
            }
        });
        content.removeView(list);
        assertNull(list.getAdapter());
    }
}
