package standin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obmevio.android.WGLoginActivity;
import com.obmevio.android.WGSDK;
import com.obmevio.pilicb.and.AppActivity;

import org.cocos2dx.lib.QsmyEditBox;
import org.cocos2dx.lib.QsmyHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start harness (not a test; run it with `mvn -B test -Dtest=StartApp`): starts both stand-in servers on this
 * machine at the hosts the settings wg.api.host and lps.host name, starts the app's launcher activity under Robolectric
 * (which sets the SDK going against the platform stand-in), saves a screenshot of the first screen to
 * target/start-screen.png and, as the game opens the login, of the login screen to target/login-screen.png (drawn by
 * Robolectric's native graphics, see the pom), then plays the engine once: it opens the text input box as the engine
 * does through JNI and confirms a text, so that the engine stand-in prints what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("platform API stand-in: " + Servers.api().url() + ", LPS stand-in: " + Servers.lps().url());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("platform API received: " + Servers.api().requests);

        screenshot(activity, "start-screen");
        // the game opens the SDK's login screens
        WGSDK.get().login("", 0);
        Intent login = shadowOf(activity).getNextStartedActivity();
        screenshot(Robolectric.buildActivity(WGLoginActivity.class, login).setup().get(), "login-screen");

        Method show = QsmyHelper.class.getDeclaredMethod("showEditTextDialog", String.class, boolean.class,
                int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class,
                int.class, int.class, int.class);
        show.setAccessible(true);
        show.invoke(null, "", false, 0, 0, 1, 20, 10, 10, 300, 60, 24, 255, 255, 255);
        shadowOf(getMainLooper()).idle();
        QsmyEditBox box = (QsmyEditBox) ShadowDialog.getLatestDialog();
        editText(box.getWindow().getDecorView()).setText("hello engine");
        box.dismiss();
        shadowOf(getMainLooper()).idle();
        CountDownLatch engine = new CountDownLatch(1);
        activity.runOnGLThread(engine::countDown);
        engine.await(5, TimeUnit.SECONDS);
        Servers.restartApi();
        Servers.restartLps();
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        shadowOf(getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
