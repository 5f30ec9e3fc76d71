/*
 * Android home-screen widget provider that shows the current weather for each widget's saved city.
 * onEnabled schedules a repeating alarm that broadcasts UPDATE_ALL_WIDGETS back to this provider.
 * onReceive turns that broadcast into one updateWidget call per placed widget, and onDisabled
 * cancels the alarm. updateWidget reads the city and country saved for a widget id in shared
 * preferences and fetches data through Weather. It then fills a RemoteViews with text, an icon, a
 * background color and a click that opens ConfigActivity for that widget. The two static fields
 * are overwritten on every updateWidget call and are shared by all widgets.
 */
package weather_widget.yarik.by.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Arrays;

import weather_widget.yarik.by.weather_widget.ConfigActivity;
import weather_widget.yarik.by.weather_widget.R;
import weather_widget.yarik.by.work_class.Logs;
import weather_widget.yarik.by.work_class.Weather;

/**
 * Implementation of App Widgets feature.
 */
public class WeatherWidget extends AppWidgetProvider {
    private static RemoteViews widgetView;
    private static Weather weather = null;

    /**
     * Custom action carried by the alarm broadcast; onReceive matches it ignoring case.
     */
    static final String UPDATE_ALL_WIDGETS = "UPDATE_ALL_WIDGETS";


    /**
     * If the broadcast UPDATE_ALL_WIDGETS, then
     * we update all widgets. You can change the period timer
     * by editing setRepeating in method {@link WeatherWidget#onEnabled}
     * */

    @Override
    public void onEnabled(Context ctx) {
        super.onEnabled(ctx);
        Logs.d("onEnabled");
        // The component, the action, request code 0 and flags 0 must match the intent built in
        // onDisabled, because AlarmManager.cancel finds the alarm through an equal PendingIntent.
        Intent intent = new Intent(ctx, WeatherWidget.class);
        intent.setAction(UPDATE_ALL_WIDGETS);
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms do not wake the device; the first broadcast is due immediately, then every 3
        // * 60 * 1000 = 180000 ms, which is three minutes.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 3 * 60 * 1000, pIntent);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager manager, int[] appWidgetsIds) {
        super.onUpdate(ctx, manager, appWidgetsIds);
        Logs.d("onUpdate " + Arrays.toString(appWidgetsIds));
        // Ids are handled one by one, and each call blocks on network requests until they finish.
        for (int id : appWidgetsIds) {
            updateWidget(ctx, manager, id);
        }
    }

    @Override
    public void onDeleted(Context ctx, int[] appWidgetsIds) {
        super.onDeleted(ctx, appWidgetsIds);
        Logs.d("onDeleted " + Arrays.toString(appWidgetsIds));
        SharedPreferences sp = ctx.getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Only the city key of each deleted id is removed; commit writes synchronously before the
        // method returns.
        for (int id : appWidgetsIds) {
            editor.remove(ConfigActivity.WIDGET_CITY + id);
        }
        editor.commit();
    }

    @Override
    public void onDisabled(Context ctx) {
        super.onDisabled(ctx);
        Logs.d("onDisabled");
        // Rebuilt identically to onEnabled so that cancel matches the scheduled alarm.
        Intent intent = new Intent(ctx, WeatherWidget.class);
        intent.setAction(UPDATE_ALL_WIDGETS);
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // rest; only the custom action is handled below.
        super.onReceive(context, intent);
        if (intent.getAction().equalsIgnoreCase(UPDATE_ALL_WIDGETS)) {
            // получаем экземпляр
            ComponentName thisAppWidget = new ComponentName(
                    context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // обновляем виджеты
            int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int appWidgetId : ids) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    /**
     * Method updating a single widget.
     *
     * @param context - context of the widget provider
     * @param manager - instance appwidget
     * @param widgetId - current widget id
     * @see Weather
     */

    public static void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        Logs.d("widgetId: " + widgetId);

        SharedPreferences sp = context.getSharedPreferences(ConfigActivity.WIDGET_PREF, Context.MODE_PRIVATE);
        // Keys are the prefix followed by the widget id, so each widget keeps its own city; "?" is
        // used when nothing was saved.
        String city = sp.getString(ConfigActivity.WIDGET_CITY + widgetId, "?");
        String country = sp.getString(ConfigActivity.WIDGET_COUNTRY + widgetId, "?");

        widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);
        // The Weather constructor blocks until its requests end; if it throws, a toast is shown
        // and updateAppWidget is never called, so the widget keeps what it last displayed.
        try {
            weather = new Weather(city);
        } catch (Exception e) {
            Toast.makeText(context, "Такого города не существует!", Toast.LENGTH_SHORT).show();

            return;
        }

        // Placeholders that stay on screen when there is no connection.
        String temp = "---";
        String humidity = "---";
        String pressure = "---";
        String windSpeed = "---";
        int color = Color.parseColor("#6600ff00");


        if (ConfigActivity.isConnection(context)) {

            // Kelvin to Celsius by subtracting 273: 293.6 K gives 20.6, which rounds to 21.
            temp = "" + Math.round(weather.getMainParam("temp") - 273);
            humidity = "" + weather.getMainParam("humidity");
            // hPa to mmHg: 1013 * 0.75006375541921 is about 759.8, which rounds to 760.
            pressure = "" + Math.round(weather.getMainParam("pressure") * 0.75006375541921);
            windSpeed = "" + Math.round(weather.getSpeedWind());


            String weatherNumber = weather.getIconNumber();
            // Background and icon change only when an icon code was parsed; otherwise the layout's
            // own background and image remain.
            if (weatherNumber != null) {
                color = Weather.getColor(weatherNumber, "cc");
                widgetView.setInt(R.id.llMain, "setBackgroundColor", color);


                int weatherIconId = R.drawable.question;

                // Unknown codes keep the question drawable; from 03 onward, codes that differ only
                // in the final d or n share one drawable, and 09 and 10 both map to p09.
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

                widgetView.setImageViewResource(R.id.imageWeatherInfo, weatherIconId);
            }

        } else {
            // Offline, the title carries the message and the values stay "---"; place then reads
            // ", " followed by the message.
            city = "Нет подключения к сети!";
            country = "";
        }

        String data =
                "Температура: " + temp + " C" + "\n\n" +
                        "Влажность: " + humidity + " %" + "\n\n" +
                        "Давление: " + pressure + " мрс" + "\n\n" +
                        "Скорость ветра: " + windSpeed + " м/с" + "\n\n";

        // For example, country X and city Y give "X, Y".
        String place = country + ", " + city;

        widgetView.setTextViewText(R.id.tvWeatherInfo, data);
        widgetView.setTextViewText(R.id.tvTitle, place);

        Intent configIntent = new Intent(context, ConfigActivity.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Using the widget id as the request code keeps one PendingIntent per widget; with flags 0
        // an equal PendingIntent would otherwise be reused, and its extras, including the widget
        // id, would not be replaced.
        PendingIntent pIntent = PendingIntent.getActivity(context, widgetId,
                configIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.llMain, pIntent);
        // Pushes the whole RemoteViews at once; none of the settings above reach the widget before
        // this call.
        manager.updateAppWidget(widgetId, widgetView);
    }
}
