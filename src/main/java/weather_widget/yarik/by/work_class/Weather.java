/*
 * Fetches weather data and a country and city directory over HTTP, and turns the JSON replies into
 * values and lists for the UI. The constructor runs two requests for one city, current conditions
 * and a forecast, on a worker thread and waits for it, keeping the replies in json and
 * jsonFiveDays. The public getters read json, while getWeatherFiveDays walks jsonFiveDays into Day
 * objects. The static getColor maps an icon code to a color, and each static directory method
 * starts its own thread around getAnswerFromUrl. Failures in the getters and directory methods are
 * logged and give null or -273.0 instead of an exception.
 */
package weather_widget.yarik.by.work_class;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weather_widget.yarik.by.weather_widget.R;

/**
 * The class implements parsing data from openweathermap.org and vk.com.
 *
 * <p>
 *     Methods open the connection to the Internet themselves and work with the data
 *     received as JSON.
 * </p>
 */
public class Weather {
    /**
     * Current-weather reply, null when the request failed or its cod was not 200; it is written by
     * the constructor's worker thread and is visible to callers after the join.
     */
    private JSONObject json;
    /**
     * Forecast reply under the same rules; it stays null when the first request threw, because the
     * second then never runs.
     */
    private JSONObject jsonFiveDays;

    /**
     * Scheme and host of the weather service and of the country/city directory; the system
     * properties "weather.api.url" and "directory.api.url" point them elsewhere.
     */
    private static final String WEATHER_HOST = System.getProperty("weather.api.url", "http://api.openweathermap.org");
    private static final String DIRECTORY_HOST = System.getProperty("directory.api.url", "http://api.vk.com");

    /**
     * %s receives the URL-encoded city name in getAnswer.
     */
    private static final String OPEN_WEATHER_API = WEATHER_HOST + "/data/2.5/weather?q=%s&appid=YOUR_API_KEY";
    private static final String OPEN_WEATHER_API_5_DAYS = WEATHER_HOST + "/data/2.5/forecast?q=%s&mode=json&appid=YOUR_API_KEY";

    /**
     * Selectors for getAnswer: ONE_DAY picks the current-weather URL and FIVE_DAYS the forecast
     * URL.
     */
    public final static int ONE_DAY = 1;
    public final static int FIVE_DAYS = 2;

    public Weather(final String city) throws Exception {
        // Network I/O runs on a worker thread because Android forbids it on the main thread; join
        // makes the constructor wait, so the object is filled or left with nulls when it returns.
        // Exceptions inside run are only printed, so the constructor throws only if the join is
        // interrupted.
        Thread t = new Thread() {
            public void run() {
                try {
                    // The requests run in sequence: if this one throws, the forecast request is
                    // skipped.
                    json = getAnswer(city, ONE_DAY);
                    jsonFiveDays = getAnswer(city, FIVE_DAYS);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        t.join();
    }

    //////ONE DAY
    public double getMainParam(String param) {
        // Reads a field of the main object, such as temp, humidity or pressure; -273.0 comes back
        // when json is null or lacks main or that field.
        double d = -273.0;
        if (json != null) {
            try {
                JSONObject mainJson = json.getJSONObject("main");
                d = mainJson.getDouble(param);
            } catch (JSONException e) {
                Logs.d("getTemp error " + e.toString());
            }
        }
        return d;
    }

    /**
     * The same lookup applied to one forecast list entry, which carries its own main object.
     */
    private double getMainParam(String param, JSONObject json) {
        double d = -273.0;
        if (json != null) {
            try {
                JSONObject mainJson = json.getJSONObject("main");
                d = mainJson.getDouble(param);
            } catch (JSONException e) {
                Logs.d("getTemp error " + e.toString());
            }
        }
        return d;
    }

    public double getSpeedWind() {
        double d = -273.0;
        if (json != null) {
            try {
                // Reads wind.speed, with the same -273.0 fallback.
                d = json.getJSONObject("wind").getDouble("speed");
            } catch (JSONException e) {
                Logs.d("getSpeedWind error " + e.toString());
            }
        }
        return d;
    }

    /**
     * Per-entry variant used for forecast items.
     */
    private double getSpeedWind(JSONObject json) {
        double d = -273.0;
        if (json != null) {
            try {
                d = json.getJSONObject("wind").getDouble("speed");
            } catch (JSONException e) {
                Logs.d("getSpeedWind error " + e.toString());
            }
        }
        return d;
    }

    public Bitmap getIcon() {
        // Downloads the icon PNG on the calling thread, so on Android it must be called off the
        // main thread; any failure, including a missing icon field, gives null.
        Bitmap bitmap = null;
        // %s is filled with the icon code, such as 10n.
        String urlIcon = "http://openweathermap.org/img/w/%s.png";
        if (json != null) {
            try {
                String icon = json.getJSONArray("weather").getJSONObject(0).getString("icon");
                bitmap = BitmapFactory.decodeStream(new URL(String.format(
                        urlIcon, icon)).openStream());
            } catch (Exception e) {
                Logs.d("getIcon error " + e.toString());
            }
        }
        return bitmap;
    }

    /**
     * Per-entry variant of getIcon with the same behaviour.
     */
    private Bitmap getIcon(JSONObject json) {
        Bitmap bitmap = null;
        String urlIcon = "http://openweathermap.org/img/w/%s.png";
        if (json != null) {
            try {
                String icon = json.getJSONArray("weather").getJSONObject(0).getString("icon");
                bitmap = BitmapFactory.decodeStream(new URL(String.format(
                        urlIcon, icon)).openStream());
            } catch (Exception e) {
                Logs.d("getIcon error " + e.toString());
            }
        }
        return bitmap;
    }

    public String getIconNumber() {
        String s = null;
        if (json != null) {
            try {
                // Icon code from the first element of the weather array; null when json is null or
                // the array is absent or empty.
                s = json.getJSONArray("weather").getJSONObject(0).getString("icon");
            } catch (Exception e) {
                Logs.d("getIconNumber " + e.toString());
            }
        }
        return s;
    }

    /**
     * Overload that reads the icon code from a given object; getWeatherFiveDays uses it for
     * forecast entries.
     */
    public String getIconNumber(JSONObject json) {
        String s = null;
        if (json != null) {
            try {
                s = json.getJSONArray("weather").getJSONObject(0).getString("icon");
            } catch (Exception e) {
                Logs.d("getIconNumber " + e.toString());
            }
        }
        return s;
    }

    /**
     * @return ArrayList, each item of which contains one entry of the forecast list
     */
    public ArrayList<Day> getWeatherFiveDays() {
        ArrayList<Day> days = new ArrayList<>();
        try {
            // On a parse error, or with no forecast fetched, the method returns null, not an empty
            // list.
            JSONArray list = jsonFiveDays.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject object = list.getJSONObject(i);
                // dt is in seconds; multiplying by 1000 gives the milliseconds Calendar expects,
                // so 1500000000 becomes 1500000000000.
                long time = object.getLong("dt") * 1000;
                // Same conversions as the widget: Kelvin minus 273, rounded, and hPa times
                // 0.75006375541921, rounded to mmHg.
                double temp = Math.round(getMainParam("temp", object) - 273);
                double humidity = getMainParam("humidity", object);
                long pressure = Math.round(getMainParam("pressure", object) * 0.75006375541921);
                long windSpeed = Math.round(getSpeedWind(object));

                String weatherNumber = getIconNumber(object);
                Logs.d("weatherNumber: " + weatherNumber);

                // Same code-to-drawable table as updateWidget; unknown codes keep the question
                // drawable.
                int weatherIconId = R.drawable.question;
                if (weatherNumber.equalsIgnoreCase("01d"))
                    weatherIconId = R.drawable.p01d;
                if (weatherNumber.equalsIgnoreCase("01n"))
                    weatherIconId = R.drawable.p01n;
                if (weatherNumber.equalsIgnoreCase("02d"))
                    weatherIconId = R.drawable.p02d;
                if (weatherNumber.equalsIgnoreCase("02n"))
                    weatherIconId = R.drawable.p02n;
                if (weatherNumber.equalsIgnoreCase("03d") || weatherNumber.equalsIgnoreCase("03n"))
                    weatherIconId = R.drawable.p03;
                if (weatherNumber.equalsIgnoreCase("04d") || weatherNumber.equalsIgnoreCase("04n"))
                    weatherIconId = R.drawable.p04;
                if (weatherNumber.equalsIgnoreCase("09d") ||
                        weatherNumber.equalsIgnoreCase("09n") ||
                        weatherNumber.equalsIgnoreCase("10d") ||
                        weatherNumber.equalsIgnoreCase("10n"))
                    weatherIconId = R.drawable.p09;
                if (weatherNumber.equalsIgnoreCase("11d") || weatherNumber.equalsIgnoreCase("11n"))
                    weatherIconId = R.drawable.p11;
                if (weatherNumber.equalsIgnoreCase("13d") || weatherNumber.equalsIgnoreCase("13n"))
                    weatherIconId = R.drawable.p13;
                if (weatherNumber.equalsIgnoreCase("50d") || weatherNumber.equalsIgnoreCase("50n"))
                    weatherIconId = R.drawable.p50;

                // Alpha 0x66 makes the list colors more transparent than the widget's 0xcc.
                int color = getColor(weatherNumber, "66");

                Day day = new Day(time, temp, humidity, pressure, windSpeed, weatherIconId, color);
                // Entries keep the order of the reply's list.
                days.add(day);
            }

        } catch (JSONException | NullPointerException e) {
            Logs.d("getWeatherFiveDays " + e.toString());
            days = null;
        }

        return days;
    }

    /**
     * Builds "#" + alpha + RRGGBB, so alpha must be two hex digits or parseColor throws
     * IllegalArgumentException. A null or unknown code gives opaque white.
     */
    public static int getColor(String weatherNumber, String alpha) {
        // The code groups do not overlap, so at most one branch assigns; for example
        // getColor("10n", "cc") parses "#cc1b9af0".
        int color = Color.WHITE;

        if (weatherNumber != null) {
            if (weatherNumber.equalsIgnoreCase("01d") || weatherNumber.equalsIgnoreCase("02d"))
                color = Color.parseColor("#" + alpha + "f6e80e");
            if (weatherNumber.equalsIgnoreCase("01n") || weatherNumber.equalsIgnoreCase("02n"))
                color = Color.parseColor("#" + alpha + "3e5b77");
            if (weatherNumber.equalsIgnoreCase("03d") ||
                    weatherNumber.equalsIgnoreCase("04d") ||
                    weatherNumber.equalsIgnoreCase("03n") ||
                    weatherNumber.equalsIgnoreCase("04n"))
                color = Color.parseColor("#" + alpha + "8e9091");
            if (weatherNumber.equalsIgnoreCase("09d") ||
                    weatherNumber.equalsIgnoreCase("10d") ||
                    weatherNumber.equalsIgnoreCase("09n") ||
                    weatherNumber.equalsIgnoreCase("10n"))
                color = Color.parseColor("#" + alpha + "1b9af0");
            if (weatherNumber.equalsIgnoreCase("11d") || weatherNumber.equalsIgnoreCase("11n"))
                color = Color.parseColor("#" + alpha + "7792a5");
            if (weatherNumber.equalsIgnoreCase("13d") || weatherNumber.equalsIgnoreCase("13n"))
                color = Color.parseColor("#" + alpha + "ffffff");
            if (weatherNumber.equalsIgnoreCase("50d") || weatherNumber.equalsIgnoreCase("50n"))
                color = Color.parseColor("#" + alpha + "cce1ef");
        }

        return color;
    }

    /**
     * @return ArrayList objects of the class  representing {@link weather_widget.yarik.by.work_class.Country}
     * with ID and TITLE.
     */
    public static ArrayList<Country> getContries() {
        ArrayList<Country> listCountries = null;
        try {
            listCountries = new ArrayList<Country>();
            // A one-element array lets the anonymous thread hand back its result, because a
            // captured local must be effectively final.
            final JSONObject[] jsonCountries = new JSONObject[1];

            Thread t = new Thread() {
                public void run() {
                    // Asks for all countries in English, up to 300 entries.
                    jsonCountries[0] = getAnswerFromUrl(DIRECTORY_HOST + "/method/database.getCountries?v=5.5&need_all=1&count=300&lang=en");
                }
            };
            t.start();
            // Blocks until the request ends; a null reply makes the next line throw, and the catch
            // turns that into a null list.
            t.join();

            JSONArray items = jsonCountries[0].getJSONObject("response").getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Each item supplies an id and a title.
                Country country = new Country(item.getLong("id"), item.getString("title"));
                listCountries.add(country);
            }
        } catch (Exception e) {
            Logs.d("getContries: " + e.toString());
            // Any failure, even after some items were added, discards the partial list.
            listCountries = null;
        }

        return listCountries;
    }

    /**
     * @param id the unique identifier of the country,
     *           which you want to retrieve the major cities
     * @return  ArrayList objects of the class  representing {@link weather_widget.yarik.by.work_class.Country}
     * with ID and TITLE.
     */
    public static ArrayList<Country> getCitiesById(final long id) {
        ArrayList<Country> list = null;
        try {
            list = new ArrayList<Country>();
            final JSONObject[] jsonSities = new JSONObject[1];

            Thread t = new Thread() {
                public void run() {
                    jsonSities[0] = getAnswerFromUrl(DIRECTORY_HOST + "/method/database.getCities?lang=en&country_id=" + id);
                }
            };
            t.start();
            t.join();

            // Here response is the array itself, and each city gives its id under cid; cities
            // reuse the Country type.
            JSONArray items = jsonSities[0].getJSONArray("response");

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Country country = new Country(item.getLong("cid"), item.getString("title"));
                list.add(country);
            }
        } catch (Exception e) {
            Logs.d("getContries: " + e.toString());
            list = null;
        }

        return list;
    }

    /**
     * Sends one GET with 10-second connect and read timeouts and parses the whole body as a JSON
     * object; any failure, including a body that is not an object, yields null.
     */
    private static JSONObject getAnswerFromUrl(String urlStr) {
        JSONObject object = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.connect();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));

            StringBuffer jsonText = new StringBuffer(1024);
            String tmp = "";
            // Lines are rejoined with newline characters, which JSON treats as whitespace.
            while ((tmp = reader.readLine()) != null)
                jsonText.append(tmp).append("\n");
            reader.close();
            object = new JSONObject(jsonText.toString());
        } catch (Exception e) {
            Logs.d("getAnswerFromUrl: " + e.toString());
            object = null;
        }
        return object;
    }

    /**
     * Builds the URL for the requested type, with unknown types falling back to current weather,
     * then reads and parses the reply. Unlike getAnswerFromUrl it sets no timeouts and lets
     * exceptions propagate to the constructor's thread.
     */
    private JSONObject getAnswer(String city, int type) throws Exception {
        String urlString = "";
        switch (type) {
            case ONE_DAY:
                urlString = String.format(OPEN_WEATHER_API, URLEncoder.encode(city, "UTF-8"));
                break;
            case FIVE_DAYS:
                urlString = String.format(OPEN_WEATHER_API_5_DAYS, URLEncoder.encode(city, "UTF-8"));
                break;
            default:
                urlString = String.format(OPEN_WEATHER_API, URLEncoder.encode(city, "UTF-8"));
        }


        // the api key is masked before logging
        Logs.d("urlString: " + urlString.replaceAll("appid=[^&]*", "appid=***"));
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream()));

        String jsonText = "";
        String tmp = "";
        while ((tmp = reader.readLine()) != null)
            jsonText += tmp + "\n";
        reader.close();
        Logs.d("jsonText: " + jsonText);
        JSONObject json = new JSONObject(jsonText);
        // A reply whose cod is not 200 becomes null, so the getters fall back to their defaults.
        if (json.getInt("cod") != 200)
            json = null;

        return json;
    }

    /**
     * The class stores information about the weather at a particular time.
     */
    public class Day {
        /**
         * Milliseconds since the epoch, already converted from dt seconds.
         */
        private long timeUnix;
        private double temp;
        private double humidity;
        private double pressure;
        private double windSpeed;

        /**
         * Drawable resource id and ARGB color chosen in getWeatherFiveDays.
         */
        private int icon;
        private int color;

        /**
         * As an inner class, Day needs an enclosing Weather instance; getWeatherFiveDays supplies
         * its own.
         */
        public Day(long timeUnix, double temp, double humidity, double pressure, double windSpeed, int icon, int color) {
            this.timeUnix = timeUnix;
            this.temp = temp;
            this.humidity = humidity;
            this.pressure = pressure;
            this.windSpeed = windSpeed;

            this.icon = icon;
            this.color = color;
        }

        public String getTimeOfStr() {
            // Uses the device's default time zone; the result reads day.month.year hour:minute,
            // each part padded to at least two digits.
            Calendar time = new GregorianCalendar();
            time.setTimeInMillis(timeUnix);
            // Calendar.MONTH is zero-based
            int month = time.get(Calendar.MONTH) + 1;
            int year = time.get(Calendar.YEAR);
            int day = time.get(Calendar.DAY_OF_MONTH);
            int hour = time.get(Calendar.HOUR_OF_DAY);
            int min = time.get(Calendar.MINUTE);

            return getNumber(day) + "." +
                    getNumber(month) + "." +
                    getNumber(year) + " " +
                    getNumber(hour) + ":" +
                    getNumber(min);
        }

        private String getNumber(int number) {
            // Pads 0 to 9 with a leading zero, so 5 gives "05" and 12 stays "12"; larger numbers
            // such as the year pass through unchanged.
            return number <= 9 ? "0" + number : "" + number;
        }

        public long getTimeUnix() {
            return timeUnix;
        }

        public String getTemp() {
            // Concatenating a double always shows a fraction, so a rounded 21 prints as "21.0".
            return temp + "";
        }

        public String getHumidity() {
            return humidity + "";
        }

        public String getPressure() {
            return pressure + "";
        }

        public String getWindSpeed() {
            return windSpeed + "";
        }

        public int getIcon() {
            return icon;
        }

        public int getColor() {
            return color;
        }

        @Override
        public String toString() {

            // Debug text that shows both the raw timestamp and its formatted form.
            return "\n time: " + timeUnix +
                    "\n timeStr: " + getTimeOfStr() +
                    " \n temp: " + temp +
                    " \n humidity: " + humidity +
                    "\npressure: " + pressure +
                    "\nwind speed: " + windSpeed;
        }
    }
}
