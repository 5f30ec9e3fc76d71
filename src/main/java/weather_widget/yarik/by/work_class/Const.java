/*
 * String constants naming a preferences file and the keys for city, country and a city flag.
 */
package weather_widget.yarik.by.work_class;

public class Const {
    public static final String SHARED_PREF = "SHARED_PREF_weather";
    public static final String CITY = "CITY";
    public static final String COUNTRY = "COUNTRY";

    public static final String IS_CITY = "IS_CITY";
}
