/*
 * Downloads sun, moon and forecast JSON for a latitude and longitude, parses each reply in a small
 * inner helper, and hands the combined result to the launcher callbacks as one WeatherData.
 * loadWeather drives the path: it checks the thread, posts a status, fetches three texts through
 * fetchText one after another, then builds SunTimes, MoonPhase and Forecast from them. Forecast
 * turns the timeseries into per-day and per-night temperature ranges and symbol numbers, using the
 * shared helpers parseUtcMillis, parseLocalMillis, symbolCodeToIndex and toDisplayTemp. contextRef
 * and useCelsius are set by loadWeather and read later by Forecast, so both must be set before a
 * Forecast is built. Parse errors inside the helpers' constructors are logged and leave default
 * values in place.
 */
package app.weather;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.zalrevio.SettingsManager;
import com.zalrevio.StringIds;
import com.zalrevio.WallpaperUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherLoader {
    /**
     * Held weakly and set only by loadWeather. Forecast reads it for labels and string lookups, so
     * a Forecast built before it is set, or after the context is collected, throws a
     * NullPointerException that the surrounding catch logs.
     */
    private WeakReference<Context> contextRef;
    /**
     * Read by toDisplayTemp and by every getTempUnit call in this class. loadWeather overwrites it
     * from its argument only on the path with a real location, before the Forecast is built.
     */
    private boolean useCelsius = true;


    /**
     * Reads the properties.moonphase angle from the moon reply, taken as degrees from 0 to 360. If
     * the JSON is malformed or lacks the key, the angle stays at 180, so getPercent reports 50.
     */
    private class MoonPhase{
        private double phaseAngle = 180.0;
        MoonPhase (String jsonMoon){
            try {
                JSONObject dataObject = new JSONObject(jsonMoon);
                // retrieve "properties"
                JSONObject properties = WeatherLoader.optObject("properties", dataObject);
                // retrieve "moonphase"
                phaseAngle =  properties.getDouble("moonphase"); // [0, 360]
            } catch (Exception e) {
                Log.e("WeatherYrNo", "Error! " + e, e);
            }
        }
        /**
         * The cast truncates toward zero: 90 degrees gives 25 and 359.9 gives 99, so 100 is
         * reached only at exactly 360.
         */
        int getPercent(){
            return (int) ( phaseAngle  / 360.0 * 100.0);
        }
    }

    /**
     * Reads sunrise and sunset times and the sun's elevation at solar noon and solar midnight from
     * the sun reply. Any missing object or key throws into the outer catch, leaving both times at
     * 0 and both polar flags false.
     */
    private class SunTimes {
        private long sunrise = 0; // time of sunrise
        private long sunset = 0; // time of sunset
        private boolean polarNight=false;
        private boolean polarDay=false;
        SunTimes(String jsonSunProperties) {
            try {
                // {  "properties":
                //   { "body": "sun",
                //     "sunrise": {"time": "2022-06-20T02:57+00:00",  "azimuth": "52.3"},
                //     "sunset": { "time": "2022-06-20T22:21+00:00", "azimuth": "307.8" },
                //     "solarnoon": { "time": "2022-06-20T12:39+00:00",  "disc_centre_elevation": "56.9", "visible": true },
                //     "solarmidnight": {   "time": "2022-06-20T00:39+00:00",  "disc_centre_elevation": "-32.9", "visible": false }
                //   },
                //  }
                JSONObject dataSun = new JSONObject(jsonSunProperties);
                JSONObject properties = WeatherLoader.optObject("properties", dataSun);

                JSONObject propSunrise = properties.getJSONObject("sunrise");
                JSONObject propSunset = properties.getJSONObject("sunset");
                JSONObject propSolarMidnight = properties.getJSONObject("solarmidnight");
                JSONObject propSolarNoon = properties.getJSONObject("solarnoon");


                String timeSunrise = propSunrise.getString("time");
                String timeSunset = propSunset.getString("time");
                String elevationNoon = propSolarNoon.getString("disc_centre_elevation");
                String elevationMidnight = propSolarMidnight.getString("disc_centre_elevation");

                // Expects minute precision followed by a zone field. One formatter and its
                // calendar are reused for both parses.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.ENGLISH);
                try {
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));

                    // The returned Date is discarded and the instant is read from the formatter's
                    // calendar afterwards, so parse must run before getCalendar is called.
                    simpleDateFormat.parse(timeSunrise);

                    simpleDateFormat.setTimeZone(TimeZone.getDefault());
                    Calendar calendar = simpleDateFormat.getCalendar();
                    this.sunrise = calendar.getTimeInMillis();

                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
                    simpleDateFormat.parse(timeSunset);
                    simpleDateFormat.setTimeZone(TimeZone.getDefault());
                    // This local has the same value as the field set on the next line; the
                    // comparison with the current time below uses it.
                    long sunset = simpleDateFormat.getCalendar().getTimeInMillis();
                    this.sunset = sunset;
                    // Sunrise after sunset: shift one of them by a day.
                    if (this.sunrise > this.sunset) {
                        // If it's currently before the sunset, the sunrise is moved back by 24 hours.
                        if (sunset > System.currentTimeMillis()) {
                            // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int. Example:
                            // sunrise 13:00 and sunset 01:00 of the same date with the time now at
                            // 00:30 moves sunrise to 13:00 of the previous day; with the time now
                            // at 02:00 the else branch moves sunset to 01:00 of the next day.
                            this.sunrise -= 24 * 60 * 60 * 1000;
                            Log.i("WeatherYrNo", "(weather) sunrise time decreased by 24 h");
                        } else {
                            // If it's after the sunset, the sunset is moved forward by 24 hours
                            this.sunset += 24 * 60 * 60 * 1000;
                            Log.i("WeatherYrNo", "(weather) sunset time increased by 24 h");
                        }
                    }
                } catch (Exception e) {
                    // A failure here keeps whatever was already set, for example a sunrise with
                    // sunset still 0, and the elevation checks below still run.
                    Log.e("WeatherYrNo", "Error: " + e, e);
                }

                // A non-numeric elevation throws into the outer catch and leaves both flags false.
                // Example: noon 56.9 and midnight -32.9 set neither flag, noon 5.2 and midnight
                // 1.1 set polarDay, and noon -2.0 and midnight -20.0 set polarNight; an elevation
                // of exactly 0 counts as below the horizon.
                float eNoon = Float.parseFloat(elevationNoon);
                float eNight = Float.parseFloat(elevationMidnight);

                if (eNoon > 0 && eNight > 0){
                    this.polarDay = true;
                }

                if (eNoon <= 0 && eNight <= 0){
                    this.polarNight = true;
                }
            } catch (Exception e) {
                Log.e("WeatherYrNo", "Error! " + e, e);
            }
        }
        long getSunrise(){
            return this.sunrise;
        }
        long getSunset(){
            return this.sunset;
        }
        boolean isPolarNight(){
            return this.polarNight;
        }
        boolean isPolarDay(){
            return this.polarDay;
        }
    }

    /**
     * Parses the forecast timeseries into ForecastItem entries and derives seven days of local
     * 12:00–18:00 and 00:00–06:00 temperature windows plus one midday symbol per day, with -9999
     * marking a window or symbol with no data. The getters expose six days: days 0–5 for day
     * ranges, labels and symbol names, and nights 1–6 for night ranges.
     */
    private class Forecast {
        private int symbolIndex = 0;
        private String temperatureText ="";
        /**
         * Filled only when the timeseries parse completes; otherwise the entries stay null.
         */
        private final String[] dayLabels = new String[6];
        /**
         * Seven days from today, indexed like the date keys below; -9999 means no entry fell in
         * that window.
         */
        private final float[] dayMinTemps = new float[7];
        private final float[] dayMaxTemps = new float[7];
        private final float[] nightMinTemps = new float[7];
        private final float[] nightMaxTemps = new float[7];
        /**
         * Midday symbol number per day: 0 until filled, and -9999 when no entry follows noon.
         */
        private final int[] symbolCodes = new int[7];
        private List<ForecastItem> entries;
        Forecast(String dataForecast){
            // Every window starts as -9999, so a parse that stops early leaves no window at 0 °C.
            Arrays.fill(dayMinTemps, -9999);
            Arrays.fill(dayMaxTemps, -9999);
            Arrays.fill(nightMinTemps, -9999);
            Arrays.fill(nightMaxTemps, -9999);
            try {
                 ////// parse forecast data
                // { "properties": { "timeseries": [ {}, ...
                //     {  "time": "2023-08-29T20:00:00Z",
                //        "data": {
                //           "instant": {
                //                     "details": {
                //                                 "air_pressure_at_sea_level": 1007.3,
                //                                 "air_temperature": 17.6,
                //                                 "air_temperature_percentile_10": 16.6,
                //                                 "air_temperature_percentile_90": 17.6,
                //                                 "cloud_area_fraction": 10.0,
                //                                "cloud_area_fraction_high": 5.9,
                //                                "cloud_area_fraction_low": 0.0,
                //                                "cloud_area_fraction_medium": 10.9,
                //                                "dew_point_temperature": 10.7,
                //                                "fog_area_fraction": 2.8,
                //                                "relative_humidity": 67.3,
                //                                "ultraviolet_index_clear_sky": 8.0,
                //                                "wind_from_direction": 202.5,
                //                                "wind_speed": 2.0,
                //                                "wind_speed_0.95": 2.8,
                //                                "wind_speed_0.99": 3.0,
                //                                "wind_speed_of_gust": 3.6,
                //                                "wind_speed_percentile_10": 1.4,
                //                                "wind_speed_percentile_90": 2.0
                //                                } },
                //             "next_12_hours": {
                //                                "details": {
                //                                 "probability_of_precipitation": 0.0   },
                //                                "summary": {
                //                                "symbol_code": "clearsky_day" } },
                //             "next_1_hours": {
                //                               "details": {
                //                                 "precipitation_amount": 0.0 },
                //                                "summary": {
                //                                 "symbol_code": "clearsky_day"             } },
                //             "next_6_hours": {
                //                               "details": {
                //                                "precipitation_amount": 0.0,
                //                                "precipitation_amount_max": 0.0,
                //                                "precipitation_amount_min": 0.0,
                //                                "probability_of_precipitation": 0.0 },
                //                                "summary": {
                //                                "symbol_code": "clearsky_day"    } } },
                //  } ] } }

                JSONObject dataObject = new JSONObject(dataForecast);
                // retrieve "properties"
                JSONObject properties =WeatherLoader.optObject("properties", dataObject);

                // retrieve "timeseries"
                JSONArray timeSeries = properties.getJSONArray("timeseries");
                int size = timeSeries.length();

                // retrieve "data" --> "instant" --> "air_temperature"
                JSONObject dataPrecipitation = timeSeries.getJSONObject(0);
                // The current symbol and temperature come only from the first timeseries entry and
                // its next_1_hours summary. If one of these objects is missing, optObject returns
                // null, the next call throws, and the whole constructor stops with entries left
                // null.
                JSONObject dataNext1Hours = WeatherLoader.optObject("data", dataPrecipitation);
                JSONObject data1Hours = WeatherLoader.optObject("next_1_hours", dataNext1Hours);
                JSONObject summary = WeatherLoader.optObject("summary", data1Hours);
                String symbolCode = summary.getString("symbol_code");
                symbolIndex = symbolCodeToIndex(symbolCode);

                JSONObject dataInstant = WeatherLoader.optObject("instant", dataNext1Hours);
                JSONObject dataDetails = WeatherLoader.optObject("details", dataInstant);
                // Example: 17.6 gives "18°C", or in Fahrenheit 18 * 1.8 + 32 = 64.4, which gives
                // "64°F".
                temperatureText = toDisplayTemp(optFloat("air_temperature", dataDetails)) + getTempUnit(useCelsius);
                entries = new ArrayList<>();

                for (int i = 0; i < size; i++) {
                    ForecastItem forecastItem = new ForecastItem();
                    forecastItem.index = i;

                    JSONObject dataTimeseries = timeSeries.getJSONObject(i);
                    // retrieve "time"
                    String time = dataTimeseries.getString("time");
                    forecastItem.timeText = time;
                    // A time that fails to parse becomes 0 and then matches none of the windows
                    // below, since they all start later.
                    forecastItem.timeMillis = parseUtcMillis(time);

                    JSONObject data = WeatherLoader.optObject("data", dataTimeseries);

                    // parse "symbol_code" and "next_6_hours" or "next_1_hours"
                    JSONObject dataNextHours = WeatherLoader.optObject("next_6_hours", data);
                    // next_6_hours is preferred. Entries with neither block are never added to
                    // entries, which keeps them out of every window.
                    if (dataNextHours == null)
                        dataNextHours = WeatherLoader.optObject("next_1_hours", data);

                    if (dataNextHours != null) {

                        JSONObject summaryNextHours = WeatherLoader.optObject("summary", dataNextHours);
                        // A missing summary or symbol_code throws and ends the whole parse,
                        // dropping the remaining entries and all window computation.
                        forecastItem.symbolIndex = symbolCodeToIndex(summaryNextHours.getString("symbol_code"));

                        // parse "air_temperature"
                        JSONObject dataInstant1 = WeatherLoader.optObject("instant", data);
                        JSONObject dataDetails1 = WeatherLoader.optObject("details", dataInstant1);
                        // Unlike optFloat above, getDouble throws when the temperature is missing,
                        // with the same effect.
                        forecastItem.temperature = (float) dataDetails1.getDouble("air_temperature");

                        this.entries.add(forecastItem);
                    }
                }
                ////// END parse forecast data

                //// prepare forecast (temperature)
                // retrieve date today
                Calendar calendar = Calendar.getInstance();
                // The key format uses a fixed English locale so parseLocalMillis can read the keys
                // back. The label format uses the app locale and puts the day and month on one
                // line and the weekday on the next.
                DateFormat dateFormatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                DateFormat dateFormatDDMMMMEEEE = new SimpleDateFormat("dd MMMM\nEEEE", WallpaperUtils.getAppLocale());

                String [] dateToStrings = new String[8];
                Date date;
                // Must be non-null, because the labels below call getString on it.
                Context context=contextRef.get();
                //// 8 dates from today on; the first 6 also get a label in dayLabels
                for (int i = 0; i < 8; i++) {
                    date = calendar.getTime();
                    dateToStrings[i] = dateFormatYYYYMMDD.format(date);  // YYYY-MM-DD
                    if (i == 0)
                        this.dayLabels[i] = context.getString(StringIds.todayLabel) + " " + dateFormatDDMMMMEEEE.format(date);
                    if (i == 1)
                        this.dayLabels[i] = context.getString(StringIds.tomorrowLabel) + " " + dateFormatDDMMMMEEEE.format(date);
                    if (i > 1 && i < 6)
                        this.dayLabels[i] = dateFormatDDMMMMEEEE.format(date);
                    // Steps one calendar day, so each key is the next local date.
                    calendar.add(Calendar.DAY_OF_YEAR, + 1);
                }
                String startTime,endTime;
                long lStart,lEnd;
                // Only 7 of the 8 date keys are used. A window excludes its start and includes its
                // end, so an entry at exactly 00:00 or 12:00 is left out and one at 06:00 or 18:00
                // is counted.
                for (int i = 0; i < 7; i++) {
                    // night period
                    startTime = dateToStrings[i] +"T00:00:00"; // from 00:00
                    endTime = dateToStrings[i] +"T06:00:00"; // to 06:00
                    lStart = parseLocalMillis(startTime);
                    lEnd   = parseLocalMillis(endTime);
                    this.nightMinTemps[i] = minTempBetween(lStart,lEnd);
                    this.nightMaxTemps[i] = maxTempBetween(lStart,lEnd);

                    // day period
                    startTime = dateToStrings[i] +"T12:00:00"; // from 12:00
                    endTime = dateToStrings[i] +"T18:00:00"; // to 18:00
                    lStart = parseLocalMillis(startTime);
                    lEnd   = parseLocalMillis(endTime);
                    this.dayMinTemps[i] = minTempBetween(lStart,lEnd);
                    this.dayMaxTemps[i] = maxTempBetween(lStart,lEnd);
                    // The symbol of the first entry, in list order, whose time is after local
                    // noon.
                    this.symbolCodes[i] = symbolAfter(lStart);

                    // The -9999 check keeps empty windows unchanged so they still read as no data.
                    // Example: a single reading of 3.0 gives min and max 3.0, widened to 2.0 and
                    // 4.0, which shows as 2...4 in Celsius.
                    if ( this.nightMinTemps[i] != -9999 &&
                            this.nightMinTemps[i] == this.nightMaxTemps[i] ) { // set max diff to 2
                        this.nightMinTemps[i] -= 1;
                        this.nightMaxTemps[i] += 1;
                    }
                    if ( this.dayMinTemps[i] != -9999 &&
                            this.dayMinTemps[i] == this.dayMaxTemps[i] ) { // set max diff to 2
                        this.dayMinTemps[i] -= 1;
                        this.dayMaxTemps[i] += 1;
                    }
                }
                //// END prepare forecast (temperature)
            } catch (Exception e) {
                // Windows computed before a failure are kept; later days stay at -9999 and their
                // symbols at 0.
                Log.e("WeatherYrNo", "Error! " + e, e);
            }
        }
        /**
         * Highest temperature among entries in the window (start, end], or -9999 if there are
         * none. It is reached only after parsing has filled entries.
         */
        private float maxTempBetween(long startTimeMillis, long endTimeMillis){
            float maxTemp = -9999;
            for (ForecastItem entry : this.entries) {
                if (entry.timeMillis > startTimeMillis && entry.timeMillis <= endTimeMillis) {
                    if (entry.temperature > maxTemp)
                        maxTemp = entry.temperature;
                }
            }
            return maxTemp;
        }
        /**
         * Returns on the first match in list order, so it relies on the timeseries order; nothing
         * is sorted.
         */
        private int symbolAfter(long timeMillis){
            for (ForecastItem entry : this.entries) {
                if (entry.timeMillis > timeMillis) {
                    return entry.symbolIndex;
                }
            }
            return -9999;
        }
        /**
         * Starts from 1000 and maps an untouched 1000 to -9999, so min and max report an empty
         * window the same way.
         */
        private float minTempBetween(long startTimeMillis, long endTimeMillis){
            float minTemp = 1000;
            for (ForecastItem entry : this.entries) {

                if (entry.timeMillis > startTimeMillis && entry.timeMillis <= endTimeMillis) {
                    if (entry.temperature < minTemp)
                        minTemp = entry.temperature;
                }
            }
            // -9999 --> not temperature info
            return  (minTemp == 1000) ? -9999 : minTemp;
        }
        /**
         * For days 0–5, looks up a string resource whose name is yn followed by the day's symbol
         * number, for example 9 gives yn9; -9999 and 0 give an empty string. A name with no
         * resource makes getIdentifier return 0 and getString throw, and loadWeather's catch logs
         * that and sends no WeatherData.
         */
        String[] getSymbolNames(){
            String [] symbolNames = new String[6];
            Context context=contextRef.get();
            for (int i = 0; i< 6; i++){
                if (this.symbolCodes[i] == -9999 || this.symbolCodes[i] == 0) {
                    symbolNames[i] = "";
                } else {
                    String resourceName = "yn" + this.symbolCodes[i];
                    symbolNames[i] = context.getString( context.getResources().getIdentifier(resourceName,"string", context.getPackageName()));
                }
            }
            return symbolNames;
        }
        String getTemperature(){
            return this.temperatureText;

        }
        String[] getDayLabels(){
            return this.dayLabels;

        }
        /**
         * Both ends are converted to display units before they are compared, so close values can
         * merge. Example: min 2.1 and max 2.4 both round to 2 and give "2°C"; min 2.0 and max 4.0
         * in Fahrenheit become 35.6 and 39.2, rounded to "36...39°F".
         */
        String[] getDayTemperatureRanges() {
            String[] dayTemperatures = new String[6];
            int minTemp, maxTemp;
            for (int i = 0; i < 6; i++) {
                if (this.dayMinTemps[i] == -9999 || this.dayMaxTemps[i] == -9999)
                    dayTemperatures[i] = ""; // no data
                else {
                    minTemp = toDisplayTemp(this.dayMinTemps[i]);
                    maxTemp = toDisplayTemp(dayMaxTemps[i]);
                    if (minTemp == maxTemp)
                        dayTemperatures[i] = minTemp + getTempUnit(useCelsius);
                    else
                        dayTemperatures[i] = minTemp + "..." + maxTemp + getTempUnit(useCelsius);
                }
            }
            return dayTemperatures;
        }
        /**
         * Reads nights 1–6 into slots 0–5, so slot k holds the 00:00–06:00 window of the date
         * after day k, the night that follows that day's label.
         */
        String[] getNightTemperatureRanges() {
            String[] nightTemperatures = new String[6];
            int minTemp, maxTemp;
            for (int i = 1; i < 7; i++) {
                if (this.nightMinTemps[i] == -9999 || this.nightMaxTemps[i] == -9999)
                    nightTemperatures[i-1] = ""; // no data
                else {
                    minTemp = toDisplayTemp(this.nightMinTemps[i]);
                    maxTemp = toDisplayTemp(this.nightMaxTemps[i]);
                    if (minTemp == maxTemp)
                        nightTemperatures[i-1] = minTemp + getTempUnit(useCelsius);
                    else
                        nightTemperatures[i-1] = minTemp + "..." + maxTemp + getTempUnit(useCelsius);
                }
            }
            return nightTemperatures;
        }
        /**
         * Combines tomorrow's early-morning minimum with tomorrow's afternoon maximum, plus a snow
         * or rain note chosen from tomorrow's midday symbol. Throws JSONException when either
         * window is empty, and loadWeather then sends no WeatherData. Example: min 1.6, max 7.2
         * and symbol 9 in Celsius give " 2...7°C, " followed by the rain text.
         */
        String getTomorrowSummary() throws JSONException {
            float minTemp = this.nightMinTemps[1];
            float maxTemp = this.dayMaxTemps[1];
            if (minTemp == -9999 || maxTemp == -9999)
                throw  new JSONException("not found temperature for tomorrow");

            String tomorrowComment="";
            switch (this.symbolCodes[1]) {
                case 7: // sleetshowers
                case 8: // snowshowers
                case 20: // sleetshowersandthunder
                case 21: // snowshowersandthunder
                case 26: // lightssleetshowersandthunder
                case 27: // heavysleetshowersandthunder
                case 28: // lightssnowshowersandthunder
                case 29: // heavysnowshowersandthunder
                case 31: // lightsleetandthunder
                case 32: // heavysleetandthunder
                case 33: // lightsnowandthunder
                case 34: // heavysnowandthunder
                case 42: // lightsleetshowers
                case 43: // heavysleetshowers
                case 44: // lightsnowshowers
                case 45: // heavysnowshowers
                case 47: // lightsleet
                case 48: // heavysleet
                case 49: // lightsnow
                case 50: // heavysnow
                case 12: // sleet
                case 13: // snow
                case 14: // snowandthunder
                case 23: // sleetandthunder
                    tomorrowComment = contextRef.get().getString(StringIds.snowComment);
                    break;
                case 5: // rainshowers
                case 6: // rainshowersandthunder
                case 9: // rain
                case 10: // heavyrain
                case 11: // heavyrainandthunder
                case 22: // rainandthunder
                case 41: // heavyrainshowers
                case 25: // heavyrainshowersandthunder
                    tomorrowComment = contextRef.get().getString(StringIds.rainComment);
                    break;
                // Any code not listed, including 0 and -9999, adds no note.
                default:
                    tomorrowComment="";
            }
            if (!tomorrowComment.isEmpty())
                tomorrowComment = ", " + tomorrowComment;
            String temp="";

            // Compared after rounding and conversion, so a range that rounds to one value prints a
            // single number.
            int minTempDisplay = toDisplayTemp(minTemp);
            int maxTempDisplay = toDisplayTemp(maxTemp);
            if (minTempDisplay != maxTempDisplay)
                  temp = minTempDisplay +"..." + maxTempDisplay;
            else
                  temp = ""+maxTempDisplay;
            return " " + temp + getTempUnit( useCelsius) + tomorrowComment;
        }
        int getSymbolIndex(){
            return this.symbolIndex;

        }
        /**
         * Returns the field's array itself, not a copy.
         */
        int [] getSymbolCodes() { return this.symbolCodes; }
    }

    /**
     * Does no setup; contextRef stays null until loadWeather runs.
     */
    WeatherLoader() {}

    /**
     * Uses its argument, not the field; every caller in this class passes the field.
     */
    private String getTempUnit(boolean useCelsius) {
        return (useCelsius) ?  "°C" :  "°F";
    }

    /**
     * Rounds to whole Celsius first, then converts the rounded value and rounds again. Example:
     * 20.4 becomes 20 and then 68°F, while converting 20.4 directly would give 69; -3.6 becomes -4
     * and then 24.8, shown as 25°F.
     */
    private int toDisplayTemp(float tempCelsius) {
        int temp =  Math.round(tempCelsius);
        return (useCelsius) ? temp :  Math.round(temp * 1.8f + 32);

    }

    /**
     * Reads times such as 2023-08-29T20:00:00Z as UTC, with the trailing Z matched as a literal
     * letter, and returns epoch milliseconds from the formatter's calendar, or 0 on any error.
     */
    private long parseUtcMillis(String time) {

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));

            simpleDateFormat.parse(time);

            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            return simpleDateFormat.getCalendar().getTimeInMillis();
        } catch (Exception e) {
            Log.e("WeatherYrNo", "convertToUtcMillis: ",e);
            return 0;
        }
    }

    /**
     * Reads a time with no zone, such as 2023-08-29T12:00:00, as device-local wall time and
     * returns that moment in epoch milliseconds, which Forecast compares with the UTC-parsed entry
     * times. Returns 0 on any error.
     */
    private long parseLocalMillis(String time) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());

            simpleDateFormat.parse(time);

            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
            return simpleDateFormat.getCalendar().getTimeInMillis();
        } catch (Exception e) {
            Log.e("WeatherYrNo", "convertToUtcMillis: ",e);
        }
        return 0;
    }

    /**
     * optDouble yields NaN for a missing or non-numeric key, and the cast passes NaN through
     * unchanged.
     */
    private static float optFloat(String s, JSONObject json) {
        return (float) json.optDouble(s);
    }

    /**
     * Returns null for a missing key or a value that is not an object. Callers that chain calls on
     * the result depend on their enclosing catch for that case.
     */
    private static JSONObject optObject(String s, JSONObject json) {
        return json.optJSONObject(s);
    }

    /**
     * Drops everything from the first underscore, so clearsky_day and clearsky_night both map to
     * 1. A code made only of underscores splits into an empty array; the catch then keeps the
     * original text, which falls through to 4. Unknown codes are logged and also return 4, and the
     * numbers 16–19 and 35–39 are never returned.
     */
    private int symbolCodeToIndex(String symbolCode) {
        if (symbolCode.contains("_")) {
            try {
                symbolCode = symbolCode.split("_")[0]; // "clearsky_day" --> "clearsky"
            } catch (Exception e) {
                Log.e("WeatherYrNo", "getNumberFromSymbolCode: format error: " + symbolCode);
            }
        }

        switch (symbolCode) {
            case "clearsky": return 1;
            case "fair": return 2;
            case "partlycloudy": return 3;
            case "cloudy": return 4;
            case "rainshowers": return 5;
            case "rainshowersandthunder": return 6;
            case "sleetshowers": return 7;
            case "snowshowers": return 8;
            case "rain": return 9;
            case "heavyrain": return 10;
            case "heavyrainandthunder": return 11;
            case "sleet": return 12;
            case "snow": return 13;
            case "snowandthunder": return 14;
            case "fog": return 15;

            case "sleetshowersandthunder": return 20;
            case "snowshowersandthunder": return 21;
            case "rainandthunder": return 22;
            case "sleetandthunder": return 23;

            case "lightrainshowersandthunder": return 24;
            case "heavyrainshowersandthunder": return 25;
            case "lightssleetshowersandthunder": return 26;
            case "heavysleetshowersandthunder": return 27;
            case "lightssnowshowersandthunder": return 28;
            case "heavysnowshowersandthunder": return 29;

            case "lightrainandthunder": return 30;
            case "lightsleetandthunder": return 31;
            case "heavysleetandthunder": return 32;
            case "lightsnowandthunder": return 33;
            case "heavysnowandthunder": return 34;

            case "lightrainshowers": return 40;
            case "heavyrainshowers": return 41;
            case "lightsleetshowers": return 42;
            case "heavysleetshowers": return 43;
            case "lightsnowshowers": return 44;
            case "heavysnowshowers": return 45;
            case "lightrain": return 46;
            case "lightsleet": return 47;
            case "heavysleet": return 48;
            case "lightsnow": return 49;
            case "heavysnow": return 50;
            default:
                Log.e("WeatherYrNo", "Weather symbol code not found: " + symbolCode);

        }
        return 4; // cloudy if undefined
    }

    /**
     * Fetches the moon reply for the device's local date. Returns 50 when the download fails, and
     * otherwise MoonPhase's percent, which is also 50 if the reply cannot be parsed; it reads
     * neither contextRef nor useCelsius.
     */
    int fetchMoonPhase(String latitude, String longitude) {
        // fetch MoonPhase
        String jsonMoon;
        String urlStringMoon = "https://api.met.no/weatherapi/sunrise/3.0/moon?lat=" + latitude +
                "&lon=" + longitude + "&date="+ (String) android.text.format.DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()) +"&offset=+00:00";
        jsonMoon = fetchText(urlStringMoon);
        if (jsonMoon == null) {
            Log.e("WeatherYrNo", "getMoonphase: error get data from website");
            return 50 ;
        }
        MoonPhase moon = new MoonPhase(jsonMoon);
        return  moon.getPercent();
    }

    void loadWeather(String latitude, String longitude, boolean useCelsius) {
        SettingsManager settingsManager = SettingsManager.peekInstance();
        // Without a SettingsManager it returns before any status is posted.
        if (settingsManager == null) {
            Log.e("WeatherYrNo", "parseWeatherInfo: WPAppState is null, return");
            return;
        }
        this.contextRef = new WeakReference<>(settingsManager.getContext());
        Context context = contextRef.get();
        // When this resource is true, the call must run on a thread named main-worker, or a
        // RuntimeException is thrown.
        boolean requiresWorkerThread =context.getResources().getBoolean(com.zalrevio.BooleanResourceIds.debugBuild);
        String threadName= Thread.currentThread().getName();

        if (requiresWorkerThread && !threadName.equals("main-worker")){
            Log.wtf("WeatherYrNo","Not a worker thread!");
            throw new RuntimeException("Not a worker thread!");
        }
        // permitAll replaces the current thread's policy so the blocking reads below are allowed;
        // the new policy stays in place after the method returns.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        // postValue is called before any network request, so it happens even when a fetch later
        // returns early.
        settingsManager.getWeatherStatusLiveData().postValue(0);

        // A latitude of "-1" is treated as "no location". A placeholder WeatherData is sent with
        // no sun times (-9999), moon phase 50 and no forecast arrays.
        if (latitude.equals(String.valueOf(-1))) {

            SettingsManager.LauncherCallbacks launcherCallbacks = SettingsManager.getLauncherCallbacks();
            if (launcherCallbacks != null) {
                launcherCallbacks.setWeatherInfo(new WeatherData(contextRef.get(), -1,  "", "", -9999, -9999, false,  true, 50,null,null,null,null,null));
            }
        } else {
            String urlStringForecast = "https://api.met.no/weatherapi/locationforecast/2.0/complete/?lat=" + latitude + "&lon=" + longitude;
            String date = (String) android.text.format.DateFormat.format("yyyy-MM-dd", System.currentTimeMillis());
            // The sun and moon requests carry the device's local date and a +00:00 offset, and
            // SunTimes parses the returned times in UTC before comparing them with the current
            // time.
            String urlStringSun = "https://api.met.no/weatherapi/sunrise/3.0/sun?lat=" + latitude + "&lon=" + longitude + "&date=" + date + "&offset=+00:00";

            String urlStringMoon = "https://api.met.no/weatherapi/sunrise/3.0/moon?lat=" + latitude + "&lon=" + longitude + "&date=" + date + "&offset=+00:00";
            // Set before Forecast is built, because its constructor formats the current
            // temperature with it.
            this.useCelsius = useCelsius;

            // A null from any of the three fetches returns at once with nothing sent to the
            // callbacks, after the status has already been posted.
            String jsonSun = fetchText(urlStringSun);
            if (jsonSun == null) {
                return; // the error in last request
            }
            SunTimes sunTimes = new SunTimes(jsonSun);
            String jsonMoon = fetchText(urlStringMoon);
            if (jsonMoon == null) {
                return; // the error in last request
            }
            MoonPhase moon = new MoonPhase(jsonMoon);
            String jsonForecast = fetchText(urlStringForecast);
            if (jsonForecast == null) {
                return; // the error in last request
            }

            Forecast forecast = new Forecast(jsonForecast);
            // Maps all seven daily symbol numbers, including slot 6, which no getter exposes.
            int [] pictureCodes = PictureCodeMapper.toPictureCodes(forecast.getSymbolCodes());

            // The getters run inside this try, so a throw from getTomorrowSummary or
            // getSymbolNames skips setWeatherInfo entirely and is only logged.
            try {
                SettingsManager.LauncherCallbacks launcherCallbacks = SettingsManager.getLauncherCallbacks();
                if (launcherCallbacks != null) {
                    launcherCallbacks.setWeatherInfo(new WeatherData(contextRef.get(), forecast.getSymbolIndex(), forecast.getTemperature(),
                            forecast.getTomorrowSummary(), sunTimes.getSunrise(), sunTimes.getSunset(),
                            sunTimes.isPolarDay(), sunTimes.isPolarNight(), moon.getPercent(),
                            forecast.getDayLabels(), forecast.getDayTemperatureRanges(), forecast.getNightTemperatureRanges(), forecast.getSymbolNames(), pictureCodes));
                }
            }
            catch (Exception e){
                Log.e("WeatherYrNo", "Error! " + e, e);
            }
        }
    }
    /**
     * Performs a blocking GET on the address returned by ServerUrl.of and returns the body with
     * each line followed by \r\n, decoded with the platform default charset, or null on any
     * exception. A FileNotFoundException from getInputStream is retried once through
     * url.openStream. The finally block closes the stream and disconnects even when reading fails.
     */
    private String fetchText(String urlString) {
        HttpURLConnection con = null;
        InputStream is = null;
        String result;
        try {
            URL url = new URL(ServerUrl.of(urlString));
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Android 11; Mobile; rv:143.0) Gecko/143.0 Firefox/143.0");
            con.setRequestProperty("Accept", "*/*");

            try {
                is = con.getInputStream();
            } catch (FileNotFoundException fe){
                Log.e("WeatherYrNo", "Error "+ fe + "\n try another way ");
                is = url.openStream();
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = buf.readLine()) != null)
                { sb.append(line).append("\r\n"); }
            is.close();
            con.disconnect();
            result = sb.toString();
        } catch (Exception e) {
            Log.e("WeatherYrNo", "Error! " + e, e);
            return null;
        } finally {
            try {
                if (is != null)
                    is.close();
                if (con != null)
                    con.disconnect();
            } catch (Exception e) {
                Log.e("WeatherYrNo", "Error! " + e, e);
            }
        }
        return result;
    }
}
