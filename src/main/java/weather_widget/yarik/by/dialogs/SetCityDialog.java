/*
 * Lets the user pick a country and then a city from lists that Weather provides, and stores the
 * choice in the app's shared preferences. When the dialog opens, it reads the saved country and
 * city, fills the country spinner and preselects the saved entry. Each country selection reloads
 * the city spinner from that country's id and reselects the saved city by its title. The city
 * listener reads the cities list that the country listener loaded last, so a city can only be
 * chosen after a country. Confirming writes the flag, the country and the city, asks the host
 * MainActivity to reload its forecast and closes.
 */
package weather_widget.yarik.by.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import weather_widget.yarik.by.weather_widget.MainActivity;
import weather_widget.yarik.by.weather_widget.R;
import weather_widget.yarik.by.work_class.Const;
import weather_widget.yarik.by.work_class.Country;
import weather_widget.yarik.by.work_class.Logs;
import weather_widget.yarik.by.work_class.Weather;

public class SetCityDialog extends DialogFragment implements View.OnClickListener {
    Spinner spCountries, spCities;
    SharedPreferences sp;
    /**
     * Titles of the current choice. They start from the saved preferences and are then overwritten
     * by the spinner listeners, so they hold what onClick will save.
     */
    String country, city;
    Button btnSetCity;
    int numberCountry, numberCity;
    ArrayList<Country> countries, cities;

    public SetCityDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Выберите страну и город");
        View v = inflater.inflate(R.layout.dialog_set_city, null);

        // Uses the same preference file and keys that MainActivity reads in isCity and
        // setWeatherInfo.
        sp = getActivity().getSharedPreferences(Const.SHARED_PREF, Context.MODE_PRIVATE);
        country = sp.getString(Const.COUNTRY, null);
        city = sp.getString(Const.CITY, null);

        spCountries = (Spinner) v.findViewById(R.id.spCountries);
        spCities = (Spinner) v.findViewById(R.id.spCities);
        btnSetCity = (Button) v.findViewById(R.id.btnSetCity);
        btnSetCity.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "Roboto-Regular.ttf"));
        btnSetCity.setOnClickListener(this);

        try {
            countries = Weather.getContries();
            if (countries != null) {
                String[] arrayCountries = new String[countries.size()];
                for (int i = 0; i < arrayCountries.length; i++) {
                    arrayCountries[i] = countries.get(i).getTitle();
                }
                ArrayAdapter adapterCountries =
                        new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, arrayCountries);
                spCountries.setAdapter(adapterCountries);
                // Selects the saved country by its title. If the title is not in the list,
                // getIndex gives 0, which selects the first country.
                if (country != null) spCountries.setSelection(getIndex(spCountries, country));
                spCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        country = countries.get(position).getTitle();
                        long cid = countries.get(position).getId();
                        // Cities are looked up by the country's id, not its title. A null result
                        // becomes an empty list, so the city spinner is emptied instead of still
                        // showing the previous country's cities.
                        cities = Weather.getCitiesById(cid);
                        if (cities == null) cities = new ArrayList<>();

                        String[] arrayCities = new String[cities.size()];
                        for (int i = 0; i < cities.size(); i++) {
                            arrayCities[i] = cities.get(i).getTitle();
                        }
                        ArrayAdapter adapterCities =
                                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, arrayCities);
                        spCities.setAdapter(adapterCities);
                        // The saved city is looked up in the new list. After switching to a
                        // country that does not have it, the first city is selected.
                        if (city != null) spCities.setSelection(getIndex(spCities, city));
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
            // Any failure while loading only shows a short error toast. The spinners keep whatever
            // they were filled with before the failure.
            Toast.makeText(getActivity(), "Ошибка!", Toast.LENGTH_SHORT).show();
        }
        return v;
    }

    /**
     * Linear search for the first item that equals str, using equals on the item object. For items
     * ["Minsk", "Brest"] and str "Brest" it returns 1. With no match or an empty spinner it
     * returns 0, which is a valid position whenever the spinner has items.
     */
    public static int getIndex(Spinner spinner, String str) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            Logs.d("str: " + str);
            Logs.d("item: " + spinner.getItemAtPosition(i));
            if (spinner.getItemAtPosition(i).equals(str)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void onClick(View v) {
        // With no city picked, as when the lists failed to load, nothing is saved.
        if (city == null) return;
        SharedPreferences.Editor editor = sp.edit();
        // commit writes synchronously, so the values are stored before setWeatherInfo reads them
        // two lines below.
        editor.putBoolean(Const.IS_CITY, true);
        editor.putString(Const.COUNTRY, country);
        editor.putString(Const.CITY, city);
        editor.commit();
        ((MainActivity) getActivity()).setWeatherInfo();
        dismiss();
    }
}
