/*
 * Makes AudioCacheService bindable through Host, starts the main activity and waits until the song
 * list has items. It then lays out and draws the window at 360 by 640 pixels; at mdpi one dp is
 * one pixel, so these sizes match the qualifiers in @Config. Its last part finds the Glide modules
 * listed in the manifest and runs each one against a new builder.
 */
package com.elrerex.donwilliamsbestsongs;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host here: `mvn -B test -Dtest=AppHost`. Prints the song
 * titles the screen shows and the decode format the Glide module sets, and writes the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        final Host host = new Host();
        host.bindable(AudioCacheService.class);
        final Audio556345 activity = Robolectric.buildActivity(Audio556345.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.list);
        final View screen = activity.getWindow().getDecorView();
        // The list fills asynchronously after start; checking the adapter for null first avoids a
        // NullPointerException before the adapter is set.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // The bitmap below has the same size, so the whole window is drawn.
        screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 360, 640);
        for (int i = 0; i < list.getChildCount(); i++) {
            // findViewById also matches the view itself, so this works whether a row is the
            // TextView, as Audio556345Test assumes, or holds one. Only rows laid out within the
            // 640 pixels exist as children.
            System.out.println("Song: " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
        final Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module root under Maven; PNG
        // ignores the quality value.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");

        // Glide's part: each GlideModule entry of the manifest configures a builder.
        final Bundle metaData = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // Manifest meta-data entries whose value is the string GlideModule carry the module class
        // name as their key.
        for (String name : metaData.keySet()) {
            if ("GlideModule".equals(metaData.get(name))) {
                final GlideBuilder builder = new GlideBuilder();
                ((com.bumptech.glide.d.a) Class.forName(name).getDeclaredConstructor().newInstance()).a(builder);
                System.out.println("Glide module " + name + ": decode format " + builder.g);
            }
        }
    }
}
