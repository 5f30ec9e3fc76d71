/*
 * Tests ConfigActivity for a single widget that setUp creates. Opening it with a saved choice
 * preselects both spinners. OK writes the widget's keys, redraws the widget and finishes with
 * RESULT_OK. Cancel and back both finish with RESULT_CANCELED. Without a network the activity
 * shows a retry screen until the connection returns. start() always passes the widget id in the
 * intent, and assertResult checks that the same id comes back with every result.
 */
package weather_widget.yarik.by.weather_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weather_widget.yarik.by.Host.button;
import static weather_widget.yarik.by.Host.select;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import weather_widget.yarik.by.Host;
import weather_widget.yarik.by.widget.WeatherWidget;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    private Context context;
    private ShadowAppWidgetManager widgets;
    /**
     * A fresh id for each test, so the per-widget preference keys of one test never match those of
     * another.
     */
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        Host.startStandIn();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        widgetId = widgets.createWidget(WeatherWidget.class, R.layout.widget);
    }

    @Test
    public void okStoresChoiceUpdatesWidgetAndKeepsIt() {
        // Keys are the prefix plus the widget id, so each widget keeps its own pair; for id 1 the
        // keys are WIDGET_COUNTRY1 and WIDGET_CITY1.
        SharedPreferences sp = context.getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
        sp.edit().putString("WIDGET_COUNTRY" + widgetId, "Russia")
                .putString("WIDGET_CITY" + widgetId, "Saint Petersburg").commit();
        ConfigActivity activity = start();
        Spinner countries = activity.findViewById(R.id.spCountries);
        Spinner cities = activity.findViewById(R.id.spCities);
        assertEquals("Russia", countries.getSelectedItem());
        assertEquals("Saint Petersburg", cities.getSelectedItem());

        // Only the country changes. The city list is refilled, and since Saint Petersburg is not
        // in it the selection moves to London, which the asserts below expect.
        select(countries, "United Kingdom");
        button(activity, "OK").performClick();

        assertEquals("United Kingdom", sp.getString("WIDGET_COUNTRY" + widgetId, null));
        assertEquals("London", sp.getString("WIDGET_CITY" + widgetId, null));
        // The widget view is read back from the shadow manager, which shows that OK pushed new
        // RemoteViews for this id.
        TextView title = widgets.getViewFor(widgetId).findViewById(R.id.tvTitle);
        assertEquals("United Kingdom, London", title.getText().toString());
        assertResult(activity, Activity.RESULT_OK);
    }

    @Test
    public void cancelAndBackReturnCanceled() {
        ConfigActivity activity = start();
        // Buttons are found by their visible Russian labels, so changing those strings breaks
        // these lookups.
        button(activity, "Отмена").performClick();
        assertResult(activity, Activity.RESULT_CANCELED);

        // A second activity is built because the first one is already finishing.
        activity = start();
        activity.onBackPressed();
        assertResult(activity, Activity.RESULT_CANCELED);
    }

    @Test
    public void noNetworkShowsRetryScreenUntilConnected() {
        // The network is turned off before start, so onCreate already sees no connection.
        Host.setConnected(false);
        ConfigActivity activity = start();
        // With no spinner present, the configuration layout was never inflated.
        assertNull(activity.findViewById(R.id.spCountries));

        Host.setConnected(true);
        // Retry checks the connection again. The ad view below is part of the normal layout, so
        // finding it shows that the layout was loaded.
        button(activity, "Повторить").performClick();
        assertNotNull(activity.findViewById(R.id.adView));
        // The server's data file lists four countries.
        assertEquals(4, ((Spinner) activity.findViewById(R.id.spCountries)).getCount());
    }

    private ConfigActivity start() {
        Intent intent = new Intent(context, ConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
    }

    private void assertResult(ConfigActivity activity, int code) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        // The default of -1 cannot equal a real widget id, so a missing extra fails the check.
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
