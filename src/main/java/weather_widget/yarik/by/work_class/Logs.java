/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package weather_widget.yarik.by.work_class;

import android.util.Log;

public class Logs {
    private static final String TAG = "WeatherWidgetLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

}
