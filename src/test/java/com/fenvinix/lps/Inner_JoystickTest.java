/*
 * Builds an Inner_Joystick from hand-set attributes on the LpsRig host activity and waits until
 * its AbsoluteLayout is the last view added. The test then checks the image's position and
 * animation frames, where a click leads, and the layout visibility after pause, resume and
 * setVisibility(false). A last start with no network must return false.
 */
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
        Activity activity = host();
        Inner_Joystick.LPSJoystickAttribute attribute = new Inner_Joystick.LPSJoystickAttribute() {
            public String setLPSid() { return "I"; }
            public int setLPS_open_status() { return 1; }
            public String setLPS_http_url_Joystick() { return "http://ad.example/go"; }
            // Size 2 and 150 ms here must show up below as two frames with 150 ms each.
            public int setLPS_size_Joystick() { return 2; }
            // The frame images are fetched from the test server's joystick path.
            public String setLPS_img_url_Joystick() { return lps.url() + "/lps/joy/"; }
            public int setLPS_sec_Joystick() { return 150; }
            public int setStartTime() { return 0; }
        };
        Inner_Joystick joystick = new Inner_Joystick(activity, attribute);
        assertTrue(joystick.startJoystick());
        await(() -> last(activity) instanceof AbsoluteLayout);
        AbsoluteLayout layout = (AbsoluteLayout) last(activity);
        ImageView img = (ImageView) layout.getChildAt(0);
        AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) img.getLayoutParams();
        // The image must sit at x 200, y 200 in the layout.
        assertEquals("200 200", p.x + " " + p.y);
        AnimationDrawable animation = (AnimationDrawable) img.getBackground();
        assertEquals(2, animation.getNumberOfFrames());
        assertEquals(150, animation.getDuration(1));
        // The second frame must be the green image, with full alpha.
        assertEquals(0xff00ff00, ((BitmapDrawable) animation.getFrame(1)).getBitmap().getPixel(1, 1));
        assertTrue(animation.isRunning());
        img.performClick();
        // The click must start an activity whose data is exactly the attribute's url.
        assertEquals("http://ad.example/go", shadowOf(activity).getNextStartedActivity().getDataString());
        joystick.pauseJoystick();
        assertEquals(View.GONE, layout.getVisibility());
        joystick.resumeJoystick();
        assertEquals(View.VISIBLE, layout.getVisibility());
        joystick.setVisibility(false);
        assertEquals(View.INVISIBLE, layout.getVisibility());
        // With the network cut, a new joystick with the same attributes must fail to start.
        noNetwork(activity);
        assertFalse(new Inner_Joystick(activity, attribute).startJoystick());
    }
}
