/*
 * Starts LPS_PosJoystick in a chosen grid cell and checks the grid it adds to the content view.
 * The grid has 24 cells in rows of 4, and only the chosen cell holds the animated image. The test
 * also checks the click-through url and the visibility after pause, resume and
 * setVisibility(false). In debug mode every cell must carry its number.
 */
package com.fenvinix.lps;

import static com.fenvinix.lps.LpsRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LPS_PosJoystickTest {
    final Activity activity = host();
    LPS_PosJoystick joystick;

    boolean start(int position, boolean debug) {
        joystick = new LPS_PosJoystick(activity, new LPS_PosJoystick.JoystickAttribute() {
            public String setLPS_ID() { return "J"; }
            public int setStartTime() { return 0; }
            public float setScaleAngle() { return 0; }
            public boolean isDebugMode() { return debug; }
            public int getJoystickPosition() { return position; }
        });
        return joystick.startJoystick();
    }

    /**
     * Maps cell number k (from 1) to row (k-1)/4 and column (k-1)%4. For example, k 6 is row 1,
     * column 1, and k 24 is row 5, column 3.
     */
    ViewGroup cell(int k) throws Exception {
        await(() -> joystick.joystick_view != null && joystick.joystick_view.getParent() == content(activity));
        return (ViewGroup) ((ViewGroup) joystick.joystick_view.getChildAt((k - 1) / 4)).getChildAt((k - 1) % 4);
    }

    /**
     * The visibility change is taken only after idling the main looper, since the test expects it
     * there.
     */
    int visibility(Runnable r) {
        r.run();
        shadowOf(Looper.getMainLooper()).idle();
        return joystick.joystick_view.getVisibility();
    }

    @Test
    public void joystickAnimatesInItsCellAndOpensUrl() throws Exception {
        assertTrue(start(6, false));
        // Only cell 6 may have a child.
        for (int k = 1; k <= 24; k++) assertEquals(k == 6 ? 1 : 0, cell(k).getChildCount());
        ImageView img = (ImageView) cell(6).getChildAt(0);
        AnimationDrawable animation = (AnimationDrawable) img.getBackground();
        assertEquals(3, animation.getNumberOfFrames());
        for (int i = 0; i < 3; i++) {
            assertEquals(200, animation.getDuration(i));
            // Each frame must be 200 ms and match the server's frame colour, with full alpha
            // added.
            assertEquals(0xff000000 | lps.frames[i], ((BitmapDrawable) animation.getFrame(i)).getBitmap().getPixel(1, 1));
        }
        assertTrue(animation.isRunning());
        img.performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith(lps.url() + "/joystick?lps_id=J&member_id="));
        assertEquals(View.GONE, visibility(joystick::pauseJoystick));
        assertEquals(View.VISIBLE, visibility(joystick::resumeJoystick));
        assertEquals(View.INVISIBLE, visibility(() -> joystick.setVisibility(false)));
        noNetwork(activity);
        // A second start with no network must return false.
        assertFalse(start(6, false));
    }

    @Test
    public void debugModeNumbersTheCells() throws Exception {
        assertTrue(start(24, true));
        // In debug mode each cell's first child is a TextView with its number, and the chosen cell
        // 24 holds the image as its second child.
        for (int k = 1; k <= 24; k++) assertEquals("" + k, ((TextView) cell(k).getChildAt(0)).getText().toString());
        assertTrue(cell(24).getChildAt(1) instanceof ImageView);
    }
}
