package weather_widget.yarik.by;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * What the tests and the start command need of the host: the stand-in server running on this
 * machine with Weather pointed at it, the network on or off, and a user's taps.
 */
public final class Host {
    private Host() {
    }

    /** Starts the stand-in once per run, before Weather first reads its setting. */
    public static void startStandIn() throws IOException {
        if (System.getProperty("weather.api.url") != null) return;
        HttpServer server = StandInServer.start(0, Paths.get(StandInServer.DATA));
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("weather.api.url", url);
        System.setProperty("directory.api.url", url);
    }

    public static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Picks an item as a user does; the spinner tells its listener on the next layout. */
    public static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the activity's window that shows the label, such as a button. */
    public static View button(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
