/*
 * Static logger that filters messages by CURRENT_LOG_LEVEL and maps levels to android.util.Log
 * calls.
 */
package syrelio.sdk;

import android.util.Log;

public class Logger {
    static LOG_LEVEL CURRENT_LOG_LEVEL = LOG_LEVEL.ALL;

    public static void printLog(LOG_LEVEL logLevel, String tag, String message)
    {
        // OFF suppresses everything before any level comparison.
        if (CURRENT_LOG_LEVEL.getID() == LOG_LEVEL.OFF.getID())
            return;

        // A message prints when its id is at most the current one: with ALL (3) both ERROR and
        // DEBUG print, but with ERROR (1) set, DEBUG (2) is dropped.
        if (logLevel.getID() <= CURRENT_LOG_LEVEL.getID()) {
            switch (logLevel) {
                case ERROR:
                    Log.e(tag, message);
                    break;
                case DEBUG:
                    Log.d(tag, message);
                    break;
                default:
                    Log.v(tag, message);
                    break;
            }
        }
    }

    public enum LOG_LEVEL {
        OFF(0),
        ERROR(1),
        DEBUG(2),
        ALL(3);

        private int id;

        LOG_LEVEL(int value) {
            this.id = value;
        }

        public int getID() {
            return this.id;
        }
    }
}
