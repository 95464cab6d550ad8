package com.fenvinix.lps;

import static com.fenvinix.lps.LpsRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Inner_JoystickTest {
    @Test
    public void joystickFromGivenAttributes() throws Exception {
        Activity a = host();
        Inner_Joystick.LPSJoystickAttribute at = new Inner_Joystick.LPSJoystickAttribute() {
            public String setLPSid() { return "I"; }
            public int setLPS_open_status() { return 1; }
            public String setLPS_http_url_Joystick() { return "http://ad.example/go"; }
            public int setLPS_size_Joystick() { return 2; }
            public String setLPS_img_url_Joystick() { return lps.url() + "/lps/joy/"; }
            public int setLPS_sec_Joystick() { return 150; }
            public int setStartTime() { return 0; }
        };
        Inner_Joystick j = new Inner_Joystick(a, at);
        assertTrue(j.startJoystick());
        await(() -> last(a) instanceof AbsoluteLayout);
        AbsoluteLayout layout = (AbsoluteLayout) last(a);
        ImageView img = (ImageView) layout.getChildAt(0);
        AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) img.getLayoutParams();
        assertEquals("200 200", p.x + " " + p.y);
        AnimationDrawable an = (AnimationDrawable) img.getBackground();
        assertEquals(2, an.getNumberOfFrames());
        assertEquals(150, an.getDuration(1));
        assertEquals(0xff00ff00, ((BitmapDrawable) an.getFrame(1)).getBitmap().getPixel(1, 1));
        assertTrue(an.isRunning());
        img.performClick();
        assertEquals("http://ad.example/go", shadowOf(a).getNextStartedActivity().getDataString());
        j.pauseJoystick();
        assertEquals(View.GONE, layout.getVisibility());
        j.resumeJoystick();
        assertEquals(View.VISIBLE, layout.getVisibility());
        j.setVisibility(false);
        assertEquals(View.INVISIBLE, layout.getVisibility());
        noNetwork(a);
        assertFalse(new Inner_Joystick(a, at).startJoystick());
    }
}
