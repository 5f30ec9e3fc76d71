/*
 * Drives the whole app in one Robolectric run and asserts nothing. It starts the local server
 * through Host, then shows MainActivity and finishes its city dialog when one is open. It prints
 * the title and one line per forecast row. Then it creates a widget, runs ConfigActivity for it
 * with the same country and city, and prints what the widget shows. An exception is raised, and
 * the run fails, only if a looked-up view is missing or is not a TextView.
 */
package weather_widget.yarik.by;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import weather_widget.yarik.by.weather_widget.ConfigActivity;
import weather_widget.yarik.by.weather_widget.MainActivity;
import weather_widget.yarik.by.weather_widget.R;
import weather_widget.yarik.by.widget.WeatherWidget;

/**
 * The start command, not a test: Robolectric hosts the app against the stand-in server, and this
 * does the host's part and a user's taps for the country and city given as -Dcountry and -Dcity.
 * It launches MainActivity and picks the city in its dialog, then places a widget and configures
 * it with the same pick, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        // Without -Dcountry or -Dcity the run uses Belarus and Minsk, a pair that both the
        // directory data and the weather data contain.
        String country = System.getProperty("country", "Belarus");
        String city = System.getProperty("city", "Minsk");
        // Must come before any activity is built, so that the app's requests go to the local
        // server's port.
        Host.startStandIn();
        Context context = RuntimeEnvironment.getApplication();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // DialogFragment.show commits its transaction later on the main looper, so the dialog can
        // be found by its tag only after the queue is idled.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dlg");
        // The dialog is only there when the activity asked for a city. Otherwise the screen is
        // printed as it already is.
        if (dialog != null) {
            // The country is picked first because the city spinner is refilled for the chosen
            // country; a city picked earlier could be absent from the new list.
            Host.select(dialog.getView().findViewById(R.id.spCountries), country);
            Host.select(dialog.getView().findViewById(R.id.spCities), city);
            dialog.getView().findViewById(R.id.btnSetCity).performClick();
        }
        System.out.println(text(activity.getWindow().getDecorView(), R.id.tvInfo));
        ListView list = activity.findViewById(R.id.list);
        // The adapter stays null when no forecast could be loaded, for example for an unknown
        // city, so the null check keeps the loop from failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Rows are built through the adapter with no convertView, because an unlaid-out
            // ListView has no child rows to read.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(String.join(" | ", text(row, R.id.tvDate), text(row, R.id.tvTemp),
                    text(row, R.id.tvHumidity), text(row, R.id.tvPresure), text(row, R.id.tvWindSpeed)));
        }

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Registers a widget id with the provider and its layout, as placing a widget on a home
        // screen would.
        int widgetId = widgets.createWidget(WeatherWidget.class, R.layout.widget);
        // Builds the same intent that a launcher sends to configure a widget: the configure action
        // plus the widget id.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, ConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, configure).setup().get();
        Host.select(config.findViewById(R.id.spCountries), country);
        Host.select(config.findViewById(R.id.spCities), city);
        Host.button(config, "OK").performClick();
        View widget = widgets.getViewFor(widgetId);
        System.out.println("Widget: " + text(widget, R.id.tvTitle));
        // The weather text ends each field with a blank line. trim drops the trailing blank lines
        // and the replace joins the fields, so "A\n\nB\n\n" prints as "A | B".
        System.out.println(text(widget, R.id.tvWeatherInfo).trim().replace("\n\n", " | "));
    }

    /**
     * Casts to TextView. A missing id gives a NullPointerException here.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
