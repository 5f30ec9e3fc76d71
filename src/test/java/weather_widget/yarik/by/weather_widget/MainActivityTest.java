/*
 * Tests MainActivity against the local server. It covers the first start, where a dialog asks for
 * a country and city and saves them. It covers a saved city that loads its forecast into the list,
 * with row text, icon and colour, and an unknown city that leaves the list without an adapter. It
 * also covers changing the city from the menu, a failed reload and the retry screen shown when
 * offline. saveCity writes the activity's preference keys before a test builds the activity, and
 * dialogView idles the looper so that the dialog fragment exists before it is read.
 */
package weather_widget.yarik.by.weather_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import weather_widget.yarik.by.Host;

import static weather_widget.yarik.by.Host.button;
import static weather_widget.yarik.by.Host.select;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.startStandIn();
        // Fixes the time zone so that forecast timestamps format the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @Test
    public void firstStartAsksForCityAndShowsItsForecast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Until a city is chosen, the title holds this prompt instead of a place name.
        assertEquals("Выбор города ...", text(activity, R.id.tvInfo));

        View dialog = dialogView(activity);
        Spinner countries = dialog.findViewById(R.id.spCountries);
        Spinner cities = dialog.findViewById(R.id.spCities);
        // The data has four countries and two cities for Russia. The city count is checked after
        // the country pick, because the city list depends on that pick.
        assertEquals(4, countries.getCount());
        select(countries, "Russia");
        assertEquals(2, cities.getCount());
        select(cities, "Saint Petersburg");
        dialog.findViewById(R.id.btnSetCity).performClick();

        assertEquals("Russia, Saint Petersburg", text(activity, R.id.tvInfo));
        // Two forecast rows are in the data for Saint Petersburg.
        assertEquals(2, list(activity).getAdapter().getCount());
        // The file and key names must match what saveCity writes. IS_CITY marks that a choice
        // exists.
        SharedPreferences sp = activity.getSharedPreferences("SHARED_PREF_weather", Context.MODE_PRIVATE);
        assertEquals("Russia", sp.getString("COUNTRY", null));
        assertEquals("Saint Petersburg", sp.getString("CITY", null));
        assertTrue(sp.getBoolean("IS_CITY", false));
    }

    @Test
    public void savedCityShowsOneRowPerForecastEntry() {
        saveCity("Belarus", "Minsk");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Belarus, Minsk", text(activity, R.id.tvInfo));
        ListView list = list(activity);
        assertEquals(3, list.getAdapter().getCount());

        // Stand-in data: 24.12.2026 12:00 UTC, 271.6 K, 85.05 %, 1020 hPa, 3.6 m/s, code 13d.
        View row = list.getAdapter().getView(0, null, list);
        // All five fields carry a Russian label. The wind value of 3.6 m/s shows as 4, so speeds
        // are rounded, not truncated.
        assertEquals("Дата: 24.12.2026 12:00", text(row, R.id.tvDate));
        assertEquals("Температура: -1 C", text(row, R.id.tvTemp));
        assertEquals("Влажность: 85.05 %", text(row, R.id.tvHumidity));
        // The pressure is shown in mmHg: 1020 hPa becomes 765.
        assertEquals("Атмосферное давление: 765 мрс", text(row, R.id.tvPresure));
        assertEquals("Скорость ветра: 4 м/с", text(row, R.id.tvWindSpeed));
        // Weather code 13d maps to the drawable p13.
        assertEquals(R.drawable.p13, shadowOf(((ImageView) row.findViewById(R.id.imgWeather)).getDrawable()).getCreatedFromResId());
        // The row background is the colour of the code group with alpha 0x66. For snow it is
        // white, which is 0x66ffffff.
        assertEquals(0x66ffffff, ((ColorDrawable) row.findViewById(R.id.llWeather).getBackground()).getColor());
    }

    @Test
    public void unknownCityLeavesListEmpty() {
        // Atlantis is absent from the weather data, so the request fails. The title still shows
        // the saved names, but no adapter is ever set.
        saveCity("Belarus", "Atlantis");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Belarus, Atlantis", text(activity, R.id.tvInfo));
        assertNull(list(activity).getAdapter());
    }

    @Test
    public void menuChangeOpensDialogWithSavedChoiceAndReplacesRows() {
        saveCity("Russia", "Saint Petersburg");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, list(activity).getAdapter().getCount());

        // The change menu item reopens the dialog with the saved country and city already
        // selected.
        shadowOf(activity).clickMenuItem(R.id.menu_change);
        View dialog = dialogView(activity);
        Spinner countries = dialog.findViewById(R.id.spCountries);
        Spinner cities = dialog.findViewById(R.id.spCities);
        assertEquals("Russia", countries.getSelectedItem());
        assertEquals("Saint Petersburg", cities.getSelectedItem());
        select(countries, "United Kingdom");
        dialog.findViewById(R.id.btnSetCity).performClick();

        assertEquals("United Kingdom, London", text(activity, R.id.tvInfo));
        // The two rows for Saint Petersburg are replaced by the three rows for London.
        assertEquals(3, list(activity).getAdapter().getCount());
    }

    @Test
    public void failedReloadKeepsOldRowsAndTellsUser() {
        // The directory lists Springfield, but the weather service has no forecast for it.
        saveCity("Belarus", "Minsk");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_change);
        View dialog = dialogView(activity);
        select(dialog.findViewById(R.id.spCountries), "United States");
        select(dialog.findViewById(R.id.spCities), "Springfield");
        dialog.findViewById(R.id.btnSetCity).performClick();

        // The title follows the new pick even though loading failed. The three Minsk rows remain
        // and a toast reports the error.
        assertEquals("United States, Springfield", text(activity, R.id.tvInfo));
        assertEquals(3, list(activity).getAdapter().getCount());
        assertEquals("Не удалось получить прогноз!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuChangeWithoutNetworkShowsToast() {
        saveCity("Belarus", "Minsk");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The network goes down only after the first load, so this tests the check that the menu
        // path makes for itself.
        Host.setConnected(false);
        shadowOf(activity).clickMenuItem(R.id.menu_change);
        assertEquals("Нет подключения!", ShadowToast.getTextOfLatestToast());
        // Without a connection no dialog fragment is added.
        assertNull(activity.getFragmentManager().findFragmentByTag("dlg"));
    }

    @Test
    public void noNetworkShowsRetryScreenUntilConnected() {
        saveCity("Belarus", "Minsk");
        Host.setConnected(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No list means the retry screen was shown in place of the main layout.
        assertNull(activity.findViewById(R.id.list));
        button(activity, "Повторить").performClick();
        // Retrying while still offline keeps the retry screen.
        assertNull(activity.findViewById(R.id.list));

        Host.setConnected(true);
        button(activity, "Повторить").performClick();
        // Once connected, retry loads the main layout and the saved city's three rows.
        assertNotNull(activity.findViewById(R.id.adView));
        assertEquals("Belarus, Minsk", text(activity, R.id.tvInfo));
        assertEquals(3, list(activity).getAdapter().getCount());
    }

    /**
     * commit writes synchronously, so the activity built next reads the saved choice.
     */
    private static void saveCity(String country, String city) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREF_weather", Context.MODE_PRIVATE).edit()
                .putString("COUNTRY", country).putString("CITY", city).putBoolean("IS_CITY", true).commit();
    }

    private static View dialogView(MainActivity activity) {
        // Runs the pending fragment transaction from show() so that the dialog has a view.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dlg")).getView();
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.list);
    }

    /**
     * Searches from the decor view so that views of the whole window can be found.
     */
    private static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
