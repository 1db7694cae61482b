/*
 * Checks that Logger emits a message only when the current level allows it, with ShadowLog
 * capturing the output per tag.
 */
package syrelio.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @After
    public void restore() {
        // The level is static, so it is reset after each test to keep other tests' logs from being
        // silenced.
        Logger.CURRENT_LOG_LEVEL = Logger.LOG_LEVEL.ALL;
    }

    @Test
    public void levelGatesMessages() {
        Logger.CURRENT_LOG_LEVEL = Logger.LOG_LEVEL.ERROR;
        Logger.printLog(Logger.LOG_LEVEL.ERROR, "gate", "shown");
        Logger.printLog(Logger.LOG_LEVEL.DEBUG, "gate", "hidden");
        Logger.CURRENT_LOG_LEVEL = Logger.LOG_LEVEL.OFF;
        Logger.printLog(Logger.LOG_LEVEL.ERROR, "gate", "hidden");
        // Of the three calls, only ERROR under level ERROR is logged; DEBUG under ERROR is
        // dropped, and so is anything under OFF.
        assertEquals(1, ShadowLog.getLogsForTag("gate").size());
        assertEquals("shown", ShadowLog.getLogsForTag("gate").get(0).msg);
    }
}
