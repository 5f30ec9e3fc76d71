/*
 * Configuration screen for one home-screen widget instance. It picks a country and a city and
 * stores them under keys that end with the widget id. onCreate reads the id from the launching
 * intent, sets a cancelled result first, loads any earlier choice and then calls
 * onTryConnectClick. That method either builds the two spinners from Weather data, wired as in
 * SetCityDialog and reusing its getIndex, or shows the no-connection layout. OK saves the choice,
 * redraws that widget through WeatherWidget and returns RESULT_OK. Cancel leaves the cancelled
 * result in place.
 */
package weather_widget.yarik.by.weather_widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import weather_widget.yarik.by.dialogs.SetCityDialog;
import weather_widget.yarik.by.widget.WeatherWidget;
import weather_widget.yarik.by.work_class.Country;
import weather_widget.yarik.by.work_class.Logs;
import weather_widget.yarik.by.work_class.Weather;

public class ConfigActivity extends Activity {
    /**
     * Stays 0 when the intent carries no extras. Otherwise it takes the extra's value, with
     * AppWidgetManager.INVALID_APPWIDGET_ID as the default.
     */
    int widgetId = 0;
    SharedPreferences sp;
    Spinner spCountries, spCities;
    /**
     * Reply intent carrying the widget id. It is returned both on cancel and on OK.
     */
    Intent resultValue;

    String country, city;
    ArrayList<Country> countries, cities;

    /**
     * Preference file and key prefixes for widget settings, kept apart from the app's own Const
     * keys. The widget id is appended to each key.
     */
    public static final String WIDGET_PREF = "WIDGET_PREF";
    public static final String WIDGET_COUNTRY = "WIDGET_COUNTRY";
    public static final String WIDGET_CITY = "WIDGET_CITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The cancelled result is set before anything else, so leaving by back or cancel tells the
        // host that the widget was not configured.
        setResult(RESULT_CANCELED, resultValue);

        sp = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE);
        // Keys are per widget: for widget id 7 the city is stored under "WIDGET_CITY7".
        country = sp.getString(WIDGET_COUNTRY + widgetId, null);
        city = sp.getString(WIDGET_CITY + widgetId, null);
        Logs.d("city: " + (city == null ? "null" : city));
        Logs.d("country: " + (country == null ? "null" : country));
        // Builds the screen. Passing null works because the view argument is never read.
        onTryConnectClick(null);
    }

    public void onOkClick(View v) {
        // With no city picked, as when the lists failed to load, nothing is saved or kept.
        if (city == null) return;
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(WIDGET_CITY + widgetId, city);
        editor.putString(WIDGET_COUNTRY + widgetId, country);
        // commit is synchronous, so the choice is stored before the widget is redrawn on the next
        // lines.
        editor.commit();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        WeatherWidget.updateWidget(this, appWidgetManager, widgetId);

        // RESULT_OK with the widget id tells the host to keep the new widget.
        setResult(RESULT_OK, resultValue);
        finish();
    }

    public void onCancelClick(View view) {
        finish();
    }

    /**
     * Each call replaces the content view, so the spinners, their listeners and the ad view are
     * rebuilt from scratch.
     */
    public void onTryConnectClick(View view) {
        if (isConnection(this)) {
            setContentView(R.layout.activity_config);
            spCountries = (Spinner) findViewById(R.id.spCountries);
            spCities = (Spinner) findViewById(R.id.spCities);

            AdView adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            try {
                countries = Weather.getContries();
                if (countries != null) {
                    String[] arrayCountries = new String[countries.size()];
                    for (int i = 0; i < arrayCountries.length; i++) {
                        arrayCountries[i] = countries.get(i).getTitle();
                    }
                    ArrayAdapter adapterCountries =
                            new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arrayCountries);
                    spCountries.setAdapter(adapterCountries);
                    Logs.d("1");
                    if (country != null) {
                        Logs.d("select Country");
                        spCountries.setSelection(SetCityDialog.getIndex(spCountries, country));
                    }
                    Logs.d("2");
                    spCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            // The country's id selects its cities, and its title is what gets
                            // saved.
                            long cid = countries.get(position).getId();
                            country = countries.get(position).getTitle();
                            cities = Weather.getCitiesById(cid);
                            // A null result becomes an empty list, so the city spinner is cleared
                            // instead of keeping the previous country's cities.
                            if (cities == null) cities = new ArrayList<>();

                            String[] arrayCities = new String[cities.size()];
                            for (int i = 0; i < cities.size(); i++) {
                                arrayCities[i] = cities.get(i).getTitle();
                            }
                            ArrayAdapter adapterCities =
                                    new ArrayAdapter<String>(ConfigActivity.this, android.R.layout.simple_spinner_dropdown_item, arrayCities);
                            spCities.setAdapter(adapterCities);
                            if (city != null) {
                                Logs.d("select City");
                                // Reselects the stored city by its title. If the new country does
                                // not have it, the first city is chosen.
                                spCities.setSelection(SetCityDialog.getIndex(spCities, city));
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    spCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                           public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                                               city = cities.get(position).getTitle();
                                                           }

                                                           public void onNothingSelected(AdapterView<?> parent) {
                                                           }
                                                       }
                    );
                }
            } catch (Exception e) {
                Toast.makeText(this, "Ошибка!", Toast.LENGTH_SHORT).show();
            }
        } else {
            setContentView(R.layout.activity_config_no_connect);
        }
    }

    /**
     * Returns true as soon as one of three checks finds a connected network: the mobile network,
     * then Wi-Fi, then whatever network is active. A null NetworkInfo, as on devices without that
     * network type, just moves on to the next check.
     */
    public static boolean isConnection(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
