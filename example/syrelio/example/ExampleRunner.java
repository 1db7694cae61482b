package syrelio.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import syrelio.sdk.Camera;

/**
 * The host's part of the example under Robolectric: plugs in the camera stand-in, starts the
 * Activity and runs its main looper until the device data download has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The camera must be in the UsbManager before the Activity is built, because onCreate
        // connects at once.
        Camera.plugIn(RuntimeEnvironment.getApplication());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // This loop has no time limit, so it relies on every path setting downloadEnded; idling
        // runs the callbacks posted to the main looper.
        while (!activity.isDownloadEnded()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
