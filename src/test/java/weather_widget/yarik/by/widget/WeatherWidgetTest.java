/*
 * Tests the WeatherWidget provider against the local server. placeWidget creates a widget id and
 * stores its country and city in WIDGET_PREF, where the provider looks them up. The tests cover an
 * update, which fills in the title, the weather text, the colour and the icon and makes a tap open
 * ConfigActivity. They also cover the dashes shown when offline, the repeating alarm that
 * refreshes every widget until it is disabled, and deleting one widget's keys.
 */
package weather_widget.yarik.by.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import weather_widget.yarik.by.Host;
import weather_widget.yarik.by.weather_widget.ConfigActivity;
import weather_widget.yarik.by.weather_widget.R;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {
    private Context context;
    private AppWidgetManager manager;
    private ShadowAppWidgetManager widgets;
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        Host.startStandIn();
        context = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(context);
        widgets = shadowOf(manager);
        // The same preferences file that ConfigActivity writes each widget's choice into.
        sp = context.getSharedPreferences("WIDGET_PREF", Context.MODE_PRIVATE);
    }

    @Test
    public void updateShowsCurrentWeatherAndTapOpensConfig() {
        int id = placeWidget("Belarus", "Minsk");
        // Calls onUpdate directly for one id, as the system would call it for an update.
        new WeatherWidget().onUpdate(context, manager, new int[]{id});

        // Stand-in data for Minsk now: 271.3 K, 86 %, 1021 hPa, 4.2 m/s, code 13d.
        View view = widgets.getViewFor(id);
        assertEquals("Belarus, Minsk", text(view, R.id.tvTitle));
        // Each field is followed by a blank line, the trailing one included. Humidity 86 prints as
        // 86.0, and 1021 hPa shows as 766.
        assertEquals("Температура: -2 C\n\nВлажность: 86.0 %\n\nДавление: 766 мрс\n\nСкорость ветра: 4 м/с\n\n",
                text(view, R.id.tvWeatherInfo));
        // The widget uses alpha 0xcc where the list rows use 0x66; the colour is white for code
        // 13.
        assertEquals(0xccffffff, ((ColorDrawable) view.findViewById(R.id.llMain).getBackground()).getColor());
        assertEquals(R.drawable.p13,
                shadowOf(((ImageView) view.findViewById(R.id.imageWeatherInfo)).getDrawable()).getCreatedFromResId());

        // A tap anywhere on the widget starts ConfigActivity with this widget's id, so its city
        // can be chosen again.
        view.findViewById(R.id.llMain).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void noNetworkShowsDashes() {
        int id = placeWidget("Belarus", "Minsk");
        // updateWidget refreshes a single id without a provider instance. Offline the title begins
        // with an empty country and the values become ---.
        Host.setConnected(false);
        WeatherWidget.updateWidget(context, manager, id);

        View view = widgets.getViewFor(id);
        assertEquals(", Нет подключения к сети!", text(view, R.id.tvTitle));
        assertTrue(text(view, R.id.tvWeatherInfo).startsWith("Температура: --- C"));
    }

    @Test
    public void alarmRefreshesEveryWidgetUntilDisabled() throws Exception {
        int minsk = placeWidget("Belarus", "Minsk");
        int london = placeWidget("United Kingdom", "London");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        WeatherWidget provider = new WeatherWidget();
        // onEnabled schedules the repeating refresh. Its interval is 3 × 60 × 1000 = 180000 ms,
        // three minutes.
        provider.onEnabled(context);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(3 * 60 * 1000, alarm.interval);
        assertEquals(WeatherWidget.UPDATE_ALL_WIDGETS, shadowOf(alarm.operation).getSavedIntent().getAction());
        // Sending the PendingIntent broadcasts UPDATE_ALL_WIDGETS. Idling the looper lets the
        // provider handle it and redraw both widgets.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Belarus, Minsk", text(widgets.getViewFor(minsk), R.id.tvTitle));
        assertEquals("United Kingdom, London", text(widgets.getViewFor(london), R.id.tvTitle));

        provider.onDisabled(context);
        // onDisabled cancels the alarm, so no alarm remains scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void deletingWidgetForgetsOnlyItsCity() {
        int kept = placeWidget("Belarus", "Minsk");
        int removed = placeWidget("Belarus", "Brest");
        // onDeleted removes keys only for the ids it is given. The other widget's city stays.
        new WeatherWidget().onDeleted(context, new int[]{removed});
        assertFalse(sp.contains("WIDGET_CITY" + removed));
        assertEquals("Minsk", sp.getString("WIDGET_CITY" + kept, null));
    }

    private int placeWidget(String country, String city) {
        int id = widgets.createWidget(WeatherWidget.class, R.layout.widget);
        sp.edit().putString("WIDGET_COUNTRY" + id, country).putString("WIDGET_CITY" + id, city).commit();
        return id;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
