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
    final Activity a = host();
    LPS_PosJoystick j;

    boolean start(int position, boolean debug) {
        j = new LPS_PosJoystick(a, new LPS_PosJoystick.JoystickAttribute() {
            public String setLPS_ID() { return "J"; }
            public int setStartTime() { return 0; }
            public float setScaleAngle() { return 0; }
            public boolean isDebugMode() { return debug; }
            public int getJoystickPosition() { return position; }
        });
        return j.startJoystick();
    }

    ViewGroup cell(int k) throws Exception {
        await(() -> j.joystick_view != null && j.joystick_view.getParent() == content(a));
        return (ViewGroup) ((ViewGroup) j.joystick_view.getChildAt((k - 1) / 4)).getChildAt((k - 1) % 4);
    }

    int visibility(Runnable r) {
        r.run();
        shadowOf(Looper.getMainLooper()).idle();
        return j.joystick_view.getVisibility();
    }

    @Test
    public void joystickAnimatesInItsCellAndOpensUrl() throws Exception {
        assertTrue(start(6, false));
        for (int k = 1; k <= 24; k++) assertEquals(k == 6 ? 1 : 0, cell(k).getChildCount());
        ImageView img = (ImageView) cell(6).getChildAt(0);
        AnimationDrawable an = (AnimationDrawable) img.getBackground();
        assertEquals(3, an.getNumberOfFrames());
        for (int i = 0; i < 3; i++) {
            assertEquals(200, an.getDuration(i));
            assertEquals(0xff000000 | lps.frames[i], ((BitmapDrawable) an.getFrame(i)).getBitmap().getPixel(1, 1));
        }
        assertTrue(an.isRunning());
        img.performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString()
                .startsWith(lps.url() + "/joystick?lps_id=J&member_id="));
        assertEquals(View.GONE, visibility(j::pauseJoystick));
        assertEquals(View.VISIBLE, visibility(j::resumeJoystick));
        assertEquals(View.INVISIBLE, visibility(() -> j.setVisibility(false)));
        noNetwork(a);
        assertFalse(start(6, false));
    }

    @Test
    public void debugModeNumbersTheCells() throws Exception {
        assertTrue(start(24, true));
        for (int k = 1; k <= 24; k++) assertEquals("" + k, ((TextView) cell(k).getChildAt(0)).getText().toString());
        assertTrue(cell(24).getChildAt(1) instanceof ImageView);
    }
}
