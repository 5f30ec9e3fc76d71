/*
 * Tests rules of the work classes against the local server. Weather.getColor maps a code group to
 * an RGB value with a given alpha, and falls back to opaque white. Forecast icons map to drawables
 * by code, split by day and night only for some groups. An unknown city gives a null forecast, Day
 * dates are zero-padded, and SetCityDialog.getIndex finds a spinner item or falls back to position
 * 0.
 */
package weather_widget.yarik.by.work_class;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weather_widget.yarik.by.Host;
import weather_widget.yarik.by.dialogs.SetCityDialog;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
    @Before
    public void setUp() throws Exception {
        Host.startStandIn();
    }

    @Test
    public void colourFollowsWeatherCodeGroup() {
        // The alpha string goes in front of the group's RGB value: "cc" with 02d's f6e80e gives
        // 0xccf6e80e.
        assertEquals(0xccf6e80e, Weather.getColor("02d", "cc"));
        // An uppercase N is still read as a night code.
        assertEquals(0x663e5b77, Weather.getColor("01N", "66"));
        assertEquals(0x668e9091, Weather.getColor("04n", "66"));
        assertEquals(0x661b9af0, Weather.getColor("10d", "66"));
        assertEquals(0x667792a5, Weather.getColor("11n", "66"));
        assertEquals(0x66ffffff, Weather.getColor("13d", "66"));
        assertEquals(0x66cce1ef, Weather.getColor("50n", "66"));
        // An unknown code or null gives Color.WHITE, which is 0xffffffff, so the alpha argument is
        // dropped.
        assertEquals(Color.WHITE, Weather.getColor("99d", "66"));
        assertEquals(Color.WHITE, Weather.getColor(null, "66"));
    }

    @Test
    public void forecastIconFollowsWeatherCode() throws Exception {
        // Stand-in forecast codes: Brest 04n 10d 50n, London 02d 11n 03n, Moscow 01n 02n 13n, Minsk 13d 09d 01d.
        assertEquals("[p04, p09, p50]", icons("Brest"));
        assertEquals("[p02d, p11, p03]", icons("London"));
        assertEquals("[p01n, p02n, p13]", icons("Moscow"));
        assertEquals("[p13, p09, p01d]", icons("Minsk"));
    }

    @Test
    public void unknownCityGivesNoForecast() throws Exception {
        // A failed request gives null, not an empty list, so callers must check for null.
        assertNull(new Weather("Atlantis").getWeatherFiveDays());
    }

    @Test
    public void dateTextIsPaddedToTwoDigits() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Day is an inner class, so it needs a Weather instance. Its first argument is a time in
        // milliseconds.
        Weather.Day day = new Weather("Minsk").new Day(1799118420000L, 0, 0, 0, 0, 0, 0);
        // Day, month, hour and minute are each padded to two digits.
        assertEquals("05.01.2027 03:07", day.getTimeOfStr());
    }

    @Test
    public void indexOfMissingItemFallsBackToFirst() {
        Spinner spinner = new Spinner(RuntimeEnvironment.getApplication());
        spinner.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_spinner_item, new String[]{"Minsk", "Brest"}));
        // getIndex gives the position of the matching item. An item that is absent gives 0, so the
        // first entry is selected.
        assertEquals(1, SetCityDialog.getIndex(spinner, "Brest"));
        assertEquals(0, SetCityDialog.getIndex(spinner, "Atlantis"));
    }

    private static String icons(String city) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        for (Weather.Day day : new Weather(city).getWeatherFiveDays()) {
            // getIcon returns a drawable id, which is turned back into its resource name for
            // comparison.
            names.add(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(day.getIcon()));
        }
        return names.toString();
    }
}
