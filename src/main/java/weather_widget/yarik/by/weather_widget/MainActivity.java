/*
 * Shows a five-day forecast list for the country and city saved in the Const preferences. Both
 * start-up and the retry handler check the network first. Offline, they switch to the
 * no-connection layout. Online, they load the forecast, or, when no city has been saved yet, open
 * SetCityDialog, whose confirm button calls setWeatherInfo back. setWeatherInfo turns each
 * Weather.Day into a map of display strings plus an icon and a color. A SimpleAdapter with
 * MyViewBinder then binds those maps into the list rows.
 */
package weather_widget.yarik.by.weather_widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import weather_widget.yarik.by.dialogs.SetCityDialog;
import weather_widget.yarik.by.work_class.Const;
import weather_widget.yarik.by.work_class.Logs;
import weather_widget.yarik.by.work_class.Weather;

public class MainActivity extends Activity {
    /**
     * Row maps for the adapter, replaced as a whole by setWeatherInfo. m only holds the row being
     * built.
     */
    ArrayList<Map<String, Object>> data = new ArrayList<>();
    Map<String, Object> m;
    ListView list;
    TextView tvInfo;
    /**
     * Keys of each row map, also used as the adapter's from array.
     */
    public static final String DATE = "date";
    public static final String TEMP = "temp";
    public static final String HUMIDITY = "humidity";
    public static final String PRESURE = "PRESURE";
    public static final String WIND_SPEED = "WIND_SPEED";
    public static final String IMG_WEATHER = "IMG_WEATHER";
    public static final String COLOR_WEATHER = "COLOR_WEATHER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        list = (ListView) findViewById(R.id.list);
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvInfo.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"));

        if (ConfigActivity.isConnection(this)) {
            if (isCity()) {
                setWeatherInfo();
            } else {
                tvInfo.setText("Выбор города ...");
                // No city is saved yet. The dialog's confirm button saves one and then calls
                // setWeatherInfo on this activity.
                DialogFragment dlg = new SetCityDialog();
                dlg.show(getFragmentManager(), "dlg");
            }
        } else {
            setContentView(R.layout.activity_config_no_connect);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_change:
                // The dialog loads its lists from the network, so it is only opened when online.
                // Otherwise a toast reports the missing connection.
                if (ConfigActivity.isConnection(this)) {
                    DialogFragment dlg = new SetCityDialog();
                    dlg.show(getFragmentManager(), "dlg");
                } else {
                    Toast.makeText(this, "Нет подключения!", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * setContentView replaced every view, so the list and header must be found and styled again
     * before use. This path also loads the banner ad.
     */
    public void onTryConnectClick(View view) {
        if (ConfigActivity.isConnection(this)) {
            setContentView(R.layout.activity_main);
            list = (ListView) findViewById(R.id.list);
            tvInfo = (TextView) findViewById(R.id.tvInfo);
            tvInfo.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"));

            AdView adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            if (isCity()) {
                setWeatherInfo();
            } else {
                tvInfo.setText("Выбор города ...");
                DialogFragment dlg = new SetCityDialog();
                dlg.show(getFragmentManager(), "dlg");
            }
        } else {
            setContentView(R.layout.activity_config_no_connect);
        }
    }

    public void setWeatherInfo() {
        // A fresh list each call, so reloading after a city change replaces the old rows instead of
        // appending to them, and a failed reload leaves the rows already shown as they are.
        data = new ArrayList<>();
        SharedPreferences sp = getSharedPreferences(Const.SHARED_PREF, Context.MODE_PRIVATE);
        // Without the flag that SetCityDialog sets, the method does nothing, and the header and
        // list stay as they are.
        boolean isCity = sp.getBoolean(Const.IS_CITY, false);
        if (isCity) {
            tvInfo.setText(sp.getString(Const.COUNTRY, "") + ", " + sp.getString(Const.CITY, ""));
            try {
                Weather weather = new Weather(sp.getString(Const.CITY, ""));
                ArrayList<Weather.Day> days = weather.getWeatherFiveDays();
                for (Weather.Day day : days) {
                    Logs.d(day.toString());
                    m = new HashMap<String, Object>();
                    m.put(DATE, "Дата: " + day.getTimeOfStr());
                    // A trailing ".0" is stripped from whole numbers: "21.0" becomes "21", while
                    // "21.5" and "-3" stay as they are.
                    m.put(TEMP, "Температура: " + day.getTemp().replaceAll("\\.0$", "") + " C");
                    m.put(HUMIDITY, "Влажность: " + day.getHumidity().replaceAll("\\.0$", "") + " %");
                    m.put(PRESURE, "Атмосферное давление: " + day.getPressure().replaceAll("\\.0$", "") + " мрс");
                    m.put(WIND_SPEED, "Скорость ветра: " + day.getWindSpeed().replaceAll("\\.0$", "") + " м/с");
                    m.put(IMG_WEATHER, day.getIcon());
                    m.put(COLOR_WEATHER, day.getColor());
                    data.add(m);
                }
                // from[i] is bound to the view id at the same index of the int array, so both
                // arrays must keep the same order: DATE goes to tvDate, and so on through
                // COLOR_WEATHER to llWeather.
                String[] from = {DATE, TEMP, HUMIDITY, PRESURE, WIND_SPEED, IMG_WEATHER, COLOR_WEATHER};
                SimpleAdapter adapter = new SimpleAdapter(
                        this,
                        data,
                        R.layout.item_weather_day,
                        from,
                        new int[]{R.id.tvDate, R.id.tvTemp, R.id.tvHumidity, R.id.tvPresure, R.id.tvWindSpeed, R.id.imgWeather, R.id.llWeather});
                adapter.setViewBinder(new MyViewBinder());
                list.setAdapter(adapter);
            } catch (Exception e) {
                // Failures are logged and told in a toast. The header is already set, and the list
                // shows the rows of the last successful call, or nothing.
                Logs.d("MainActivity setWeatherInfo(): " + e.toString());
                Toast.makeText(this, "Не удалось получить прогноз!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the same flag that SetCityDialog sets on confirm. It is false until a city has been
     * saved.
     */
    private boolean isCity() {
        SharedPreferences sp = getSharedPreferences(Const.SHARED_PREF, Context.MODE_PRIVATE);
        return sp.getBoolean(Const.IS_CITY, false);
    }

    private class MyViewBinder implements SimpleAdapter.ViewBinder {

        /**
         * Gives every TextView the Roboto font, then returns false so SimpleAdapter still sets its
         * text the usual way. For the row container llWeather, it takes the value as an Integer
         * color, sets it as the background and returns true, because the adapter's own binding
         * handles only text, checkable and image views. Other views, such as the weather image,
         * also fall through to the default binding.
         */
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"));
            }

            switch (view.getId()) {
                case R.id.llWeather:
                    int color = (Integer) data;
                    view.setBackgroundColor(color);
                    return true;
                default:
                    return false;
            }
        }
    }
}
