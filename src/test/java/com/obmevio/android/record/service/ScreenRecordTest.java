/*
 * Walks the screen-recording start path through its permission steps, overlay permission via
 * settings, a runtime permission request, then media projection consent, and checks the recording
 * service that results. askOverlay, answer and consent each play one step's reply back into the
 * host activity and return the next intent it starts, so a test chains them and stops at whichever
 * step is refused. The service is then built by hand from the captured intent; its overlay timer,
 * both stop paths and the saved file handed to the media scanner are checked.
 */
package com.obmevio.android.record.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.SdkHost;
import com.obmevio.android.WGSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    /**
     * Replaced by every askOverlay call, so answer and the projection reply act on the host that
     * askOverlay just started.
     */
    private ShadowActivity host;
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Asks the host to record without the overlay permission, comes back from its settings; the next intent started. */
    private Intent askOverlay(boolean granted) {
        host = shadowOf(SdkHost.start().get());
        // Overlay drawing is refused first so the SDK must send the user to the overlay settings
        // screen.
        ShadowSettings.setCanDrawOverlays(false);
        WGSDK.get().startScreenRecording();
        Intent settings = host.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(granted);
        // The settings screen always comes back cancelled, so only the permission state set just
        // before decides whether the flow goes on; null is returned when it stops.
        host.receiveResult(settings, Activity.RESULT_CANCELED, null);
        return host.getNextStartedActivity();
    }

    private Intent answer(Intent ask, boolean granted) {
        // The results array always has two entries: the first granted, the second following
        // granted.
        String[] wanted = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Granting in the shadow application as well keeps later permission checks in line with
        // the result reported here.
        if (granted) app.grantPermissions(wanted);
        host.receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", wanted)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0, granted ? 0 : -1}));
        return host.getNextStartedActivity();
    }

    /** What the projection consent screen hands back: a projection token. */
    private static Intent consent() throws Exception {
        Binder token = new Binder();
        // The interface is loaded by name because it is hidden from the public SDK.
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        // The proxy answers asBinder with the binder itself, boolean methods with true, int
        // methods with 0 and anything else with null, enough for the SDK to accept the token.
        token.attachInterface((IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals("asBinder") ? token : method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? 0 : null), type.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    @Test
    public void recordingStartsAfterEachPermissionShowsATimerAndStopsByToggleOrTap() throws Exception {
        Intent projection = answer(askOverlay(true), true);
        host.receiveResult(projection, Activity.RESULT_OK, consent());
        Intent started = app.getNextStartedService();
        // The format extra is 0, with -1 as the fallback, so the extra must be present.
        assertEquals(0, started.getIntExtra("EXTRA_VIDEO_FORMAT", -1));
        // the app targets 28, where a projection needs no callback registered before capture
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            public boolean isChangeEnabled(long change) {
                return change != 269849258L;
            }
        });
        // The service is created from the captured intent and its first start command begins
        // recording.
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, started).create().startCommand(0, 1);
        // a second start while recording leaves the running recording alone
        MediaRecorder recorder = ReflectionHelpers.getField(service.get(), "mediaRecorder");
        service.startCommand(0, 2);
        assertSame(recorder, ReflectionHelpers.getField(service.get(), "mediaRecorder"));
        // The delegate is global, so it is cleared once the service has started.
        Compatibility.clearBehaviorChangeDelegate();
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        // The overlay is the last view added to the service's window manager.
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        TextView timer = overlay.findViewById(R.id.textview_timer);
        // The timer reads HH:MM:SS, so reaching 00:00:01 shows it is ticking.
        SdkHost.await(() -> timer.getText().toString().equals("00:00:01"));

        // Starting again while recording acts as a toggle and stops the service.
        WGSDK.get().startScreenRecording();
        assertEquals(started.getComponent(), app.getNextStoppedService().getComponent());
        // Tapping the ball on the overlay makes the service stop itself.
        overlay.findViewById(R.id.imageview_ball).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service takes the overlay off the window, and the file goes to the media
        // scanner under Movies as VIDEO_ plus an 8-digit and a 6-digit stamp.
        assertFalse(windows.getViews().contains(overlay));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().iterator().next().matches(".*/Movies/VIDEO_\\d{8}_\\d{6}\\.mp4"));
    }

    @Test
    public void recordingStopsAtAStepNotGranted() throws Exception {
        // Each refusal ends the flow: no overlay permission, then a refused runtime permission,
        // then a cancelled projection consent that starts no service.
        assertNull(askOverlay(false));
        assertNull(answer(askOverlay(true), false));
        Intent projection = answer(askOverlay(true), true);
        host.receiveResult(projection, Activity.RESULT_CANCELED, null);
        assertNull(app.getNextStartedService());
    }
}
