/*
 * Runs the first-run guide with no channels. tapTip reads the showing GuideView's title, touches
 * it, then advances the main looper in 50 ms steps and draws a frame at each step, so the drawer
 * animations move on. The three tips come in order: the first tap leaves the start drawer open,
 * the second closes it and opens the end drawer, and the third closes that and leaves no
 * GuideView.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run guide: three tips, one after another, with the drawers. */
public class GuideTest extends AppTestBase {

    @Test
    public void withNoChannelsThreeTipsShowOneAfterAnother() throws Exception {
        Utiles.socialId = "*";
        // Lists no channel, which is the case where the guide appears.
        MainActivity main = list(null);
        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);

        assertEquals(main.getString(R.string.titlehelp1), tapTip(main));
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));
        assertEquals(main.getString(R.string.titlehelp2), tapTip(main));
        assertFalse(drawers.isDrawerOpen(GravityCompat.START));
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        assertEquals(main.getString(R.string.titlehelp3), tapTip(main));
        assertFalse(drawers.isDrawerOpen(GravityCompat.END));
        assertNull(ListTest.find(main.getWindow().getDecorView(), GuideView.class));
    }

    /** Touches the tip that shows and gives its title. */
    static String tapTip(MainActivity main) throws Exception {
        GuideView tip = ListTest.find(main.getWindow().getDecorView(), GuideView.class);
        String title = ListTest.find(tip, TextView.class).getText().toString();
        // A single ACTION_UP at (10,10), with no down event first, is enough to advance the guide.
        tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // frames drawn while time passes move the drawers
        Bitmap screen = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // 20 steps of 50 ms give one second of looper time, with a frame drawn after each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            main.getWindow().getDecorView().draw(new Canvas(screen));
        }
        return title;
    }
}
