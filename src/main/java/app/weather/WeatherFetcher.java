/*
 * Fetches current weather and a multi-day forecast from OpenWeatherMap for a latitude and
 * longitude, turns them into display strings and icon indices, and passes one WeatherData to the
 * launcher callbacks. updateWeather drives everything: it stores the context and unit choice in
 * fields, downloads both JSON documents with fetchText, and parses them through the inner
 * CurrentWeather and ForecastData classes. Those inner classes read the outer contextRef and
 * useCelsius fields, so both must be set before they are built. Failures are logged; a missing
 * download ends the update without a callback.
 */
package app.weather;

import android.content.Context;
import android.content.res.Resources;
import android.os.StrictMode;
import android.util.Log;

import com.zalrevio.BooleanResourceIds;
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

public class WeatherFetcher {
    /**
     * Ten key strings, indexed 0 to 9 by the random pick in updateWeather; the same key is put in
     * both request URLs of one update.
     */
    private final static String[] apiKeys = new String[]{
            "YOUR_OPENWEATHERMAP_API_KEY_1",
            "YOUR_OPENWEATHERMAP_API_KEY_2",
            "YOUR_OPENWEATHERMAP_API_KEY_3",
            "YOUR_OPENWEATHERMAP_API_KEY_4",
            "YOUR_OPENWEATHERMAP_API_KEY_5",
            "YOUR_OPENWEATHERMAP_API_KEY_6",
            "YOUR_OPENWEATHERMAP_API_KEY_7",
            "YOUR_OPENWEATHERMAP_API_KEY_8",
            "YOUR_OPENWEATHERMAP_API_KEY_9",
            "YOUR_OPENWEATHERMAP_API_KEY_10",
    };

    /**
     * Held weakly and refreshed on every update; ForecastData and the WeatherData constructors
     * read it through get().
     */
    private WeakReference<Context> contextRef;
    /**
     * Read by convertTemp and unitSymbol calls in the inner classes, so it must be assigned before
     * CurrentWeather or ForecastData is created.
     */
    private boolean useCelsius = true;


     WeatherFetcher() {
    }


    /**
     * Does blocking network I/O on the calling thread, so it is meant for a worker thread.
     * Coordinates are strings placed unchanged into the query.
     */
    void updateWeather(String lat, String lon, boolean useCelsius) {
        // With no SettingsManager the method returns at once: no status is posted and no callback
        // runs.
        SettingsManager instance = SettingsManager.peekInstance();
        if (instance == null) {
            return;
        }

        contextRef = new WeakReference<>(instance.getContext());
        Context context = contextRef.get();

        // In a debug build this must run on the thread named "main-worker"; any
        // other thread gets an exception before any network work starts.
        if (context.getResources().getBoolean(BooleanResourceIds.debugBuild) && !Thread.currentThread().getName().equals("main-worker")) {
            Log.wtf("OpenWeatherMap", "Not a worker thread!");
            throw new RuntimeException("Not a worker thread!");
        }

        // Allows network and disk access on this thread whatever StrictMode policy is active,
        // since both downloads run synchronously below.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // Status 0 is posted before any branch, so it is sent even when no data follows.
        instance.getWeatherStatusLiveData().postValue(0);

        // A latitude of "-1" means there is no location: the launcher then gets a WeatherData with
        // icon -1, empty texts, no sun times (-9999) and moon phase 50, and no request is made.
        if (lat.equals(String.valueOf(-1))) {
            SettingsManager.LauncherCallbacks launcherCallbacks = SettingsManager.getLauncherCallbacks();
            if (launcherCallbacks != null) {
                WeatherData info = new WeatherData(this.contextRef.get(), -1, "", "", -9999L, -9999L, false, true, 50, null, null, null, null, null);
                launcherCallbacks.setWeatherInfo(info);
            }

        } else {

            // Math.random() is in [0, 1), so the cast gives 0 to 9; for example 0.73 × 10 = 7.3
            // gives index 7. This matches the ten entries in apiKeys.
            int apiKeyIndex = (int) (Math.random() * 10);

            String urlCurrent = "https://api.openweathermap.org/data/2.5/weather?lat=" + lat + "&lon=" + lon + "&APPID=" + apiKeys[apiKeyIndex];
            String urlForecast = "https://api.openweathermap.org/data/2.5/forecast?lat=" + lat + "&lon=" + lon + "&APPID=" + apiKeys[apiKeyIndex];
            // Set here, before parsing, because CurrentWeather and ForecastData format
            // temperatures through convertTemp as they are built.
            this.useCelsius = useCelsius;

            // fetchText returns null on any error, and then nothing more happens: no forecast
            // request and no callback.
            String currentWeatherJSON = fetchText(urlCurrent);
            if (currentWeatherJSON != null) {
                CurrentWeather currentWeather  = new CurrentWeather(currentWeatherJSON);
                String dailyWeatherJSON = fetchText(urlForecast);
                if (dailyWeatherJSON != null) {
                    ForecastData forecastData = new ForecastData(dailyWeatherJSON);
                    // The seven forecast icon indices from ForecastData are mapped to picture
                    // codes for the WeatherData.
                    int[] pictureCodes = PictureCodeMapper.toPictureCodes(forecastData.getIconIds());

                    int moonPhase;
                    try {
                        // If the moon phase lookup throws, 50 is used. This is the same value the
                        // no-location branch sends.
                        moonPhase = new WeatherLoader().fetchMoonPhase(lat, lon);
                    } catch (Exception e) {
                        Log.e("OpenWeatherMap", "Error trying to get moon phases info ", e);
                        moonPhase = 50;  // default value
                    }

                    // describeTomorrow throws a JSONException when tomorrow has no night minimum
                    // or no day maximum, and getDescriptions can throw for an unknown resource
                    // name. Either ends up in the catch below, and then no WeatherData is
                    // delivered.
                    try {
                        SettingsManager.LauncherCallbacks launcherCallbacks = SettingsManager.getLauncherCallbacks();
                        if (launcherCallbacks != null) {
                            WeatherData info = new WeatherData(this.contextRef.get(), currentWeather.getIconId(),
                                    currentWeather.getTemperatureText(), forecastData.describeTomorrow(), currentWeather.getSunrise(), currentWeather.getSunset(),
                                    currentWeather.isDay(), currentWeather.isNight(), moonPhase, forecastData.getDayLabels(),
                                    forecastData.formatDayTemps(), forecastData.formatNightTemps(), forecastData.getDescriptions(), pictureCodes);
                            launcherCallbacks.setWeatherInfo(info);
                        }
                    } catch (Exception e) {
                        Log.e("OpenWeatherMap", "Error! " + e, e);
                    }
                }
            }
        }
    }

    // ──────────────────────────────────────────────────────────────
    //region utilities:
    // ──────────────────────────────────────────────────────────────

    private static long optLong(String key, JSONObject json) {
        // These wrappers use org.json's opt methods, which return 0 for a missing key instead of
        // throwing. They still throw a NullPointerException when the JSONObject passed in is null.
        return json.optLong(key);
    }

    private static int optInt(String key, JSONObject json) {
        return json.optInt(key);
    }

    /**
     * optDouble yields NaN for a missing key. Math.round on NaN is 0, so convertTemp would then
     * show 0 °C or 32 °F.
     */
    private static float optFloat(String key, JSONObject json) {
        return (float) json.optDouble(key);
    }

    /**
     * Returns null when the key is absent or is not an object.
     */
    private static JSONObject optJsonObject(String key, JSONObject json) {
        return json.optJSONObject(key);
    }


    /**
     * Converts Kelvin to a rounded degree value in the unit chosen by useCelsius. Fahrenheit is
     * worked out from the already rounded Celsius value. For example, 300.0 K gives 26.85, rounded
     * to 27 °C; in Fahrenheit that is 27 × 1.8 + 32 = 80.6, rounded to 81.
     */
    private int convertTemp(float tempK) {
        int tempC = Math.round(tempK - 273.15f);
        return useCelsius ? tempC : Math.round(tempC * 1.8f + 32);
    }

    private String unitSymbol(boolean celsius) {
        return celsius ? "°C" : "°F";
    }


    // try to convert a date to UTC, in millis
    private long parseUtcMillis(String input) {
        // Reads the text as local wall-clock time and takes the instant from the format's calendar
        // after parsing. A parse error leaves the result at 0, which is also a window bound that
        // no forecast time can fall inside.
        long timestamp = 0;
        try {
            DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            TimeZone localTZ = TimeZone.getDefault();
            inputFormat.setTimeZone(localTZ); // input is Localtime
            inputFormat.parse(input);
            inputFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
            timestamp = inputFormat.getCalendar().getTimeInMillis(); // convert to millis;

        } catch (Exception ex) {
            Log.e("OpenWeatherMap", "convertToUtcMillis: ", ex);
        }
        return timestamp;
    }

    // endregion


    // ──────────────────────────────────────────────────────────────
    //region  Class
    // ──────────────────────────────────────────────────────────────

    // Lee de internet, y devuelve un string con el contenido. Si existe un error devuelve null
    private String fetchText(String sourceUrl) {
        // Returns the whole body with every line ending in "\r\n", or null when any step throws: a
        // bad URL, a connection error, or a read error.
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            // The URL goes through ServerUrl.of before it is opened, so the address actually
            // requested is whatever that call returns.
            URL url = new URL(ServerUrl.of(sourceUrl));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            urlConnection.setRequestProperty("Accept", "*/*");
            try {
                inputStream = urlConnection.getInputStream();
            } catch (FileNotFoundException e) {
                Log.e("OpenWeatherMap", "Error " + e + "\n try another way ");
                inputStream = url.openStream();  // getInputStream() throws FileNotFoundException for error responses
            }
            // The reader uses the platform default charset, and readLine drops the original line
            // breaks before "\r\n" is added back.
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\r\n");
            }

            inputStream.close();
            urlConnection.disconnect();
            return sb.toString();
        } catch (Exception e) {
            Log.e("OpenWeatherMap", "Error! " + e, e);
            // Null is the only failure signal; updateWeather checks it and skips the rest of the
            // update.
            return null;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (urlConnection != null) urlConnection.disconnect();
            } catch (Exception e) {
                Log.e("OpenWeatherMap", "Error! " + e, e);
            }
        }
    }

    /**
     * Parses one current-weather JSON document in its constructor. Any exception stops parsing
     * there and keeps the field values set so far, so a half-parsed object is still returned to
     * the caller.
     */
    private class CurrentWeather {
        /**
         * Defaults used when parsing stops early: sun times 0, both day and night flags false,
         * icon 0, and empty temperature text.
         */
        private long sunrise = 0;
        private long sunset = 0;
        private boolean isDay = false;
        private boolean isNight = false;
        private int iconId = 0;
        private String temperatureText = "";
        private String date = "";

        CurrentWeather(String json) {
            try {
                JSONObject currentWeather = new JSONObject(json);
                // getLong throws when "dt" is missing. Because it is the first read, a missing
                // "dt" leaves every field at its default.
                this.date = android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", currentWeather.getLong("dt") * 1000).toString();
                // When "sys" is absent, this is null and the next optLong throws, so the sun
                // times, icon and temperature all stay at their defaults.
                JSONObject sys = optJsonObject("sys", currentWeather);
                sunrise = optLong("sunrise", sys) * 1000;  // convert seconds to milliseconds
                sunset = optLong("sunset", sys) * 1000;
                // Makes sunrise come before sunset again. Example: sunset 18:00 today is still
                // ahead and sunrise is 06:00 tomorrow, so sunrise moves back 24 h to 06:00 today.
                // If that sunset is already past, sunset moves forward 24 h instead, to 18:00
                // tomorrow.
                if (sunrise > sunset) {  // sunrise and sunset fall on different days
                    if (sunset > System.currentTimeMillis()) {
                        sunrise -= 24 * 60 * 60 * 1000;  // set sunrise to previous day
                        Log.i("OpenWeatherMap", "(weather) sunrise time decreased by 24 h");
                    } else {
                        sunset += 24 * 60 * 60 * 1000;  // set sunset to next day
                        Log.i("OpenWeatherMap", "(weather) sunset time increased by 24 h");
                    }
                }
                // Only the first entry of the "weather" array is used. A missing or empty array
                // throws and ends parsing with the icon and temperature unset.
                JSONObject weather = currentWeather.getJSONArray("weather").getJSONObject(0);
                iconId = owmCodeToIcon(optInt("id", weather));
                // The icon ends in "d" by day and "n" by night; the renderer goes by these two
                // flags when there are no sun times (polar day or night).
                String icon = weather.optString("icon");
                isDay = icon.endsWith("d");
                isNight = icon.endsWith("n");

                JSONObject main = optJsonObject("main", currentWeather);
                float temp = optFloat("temp", main);
                // The unit symbol comes from the same useCelsius flag that convertTemp reads, so
                // the number and its symbol always match.
                temperatureText = convertTemp(temp) + unitSymbol(useCelsius);


            } catch (Exception e) {
                Log.e("OpenWeatherMap", "Error! " + e, e);
            }
        }


        String getTemperatureText() {
            return temperatureText;
        }

        long getSunrise() {
            return sunrise;
        }

        long getSunset() {
            return sunset;
        }

        int getIconId() {
            return iconId;
        }

        boolean isDay() {
            return isDay;
        }

        boolean isNight() {
            return isNight;
        }


    }


    /**
     * Parses the forecast list and sums it up per calendar day, starting today. Nights are the
     * forecast entries in (00:00, 06:00] and days are those in (12:00, 18:00], using local times
     * built from the device clock. Temperatures stay in Kelvin until they are formatted.
     */
    private class ForecastData {
        private List<ForecastItem> forecastItems;
        /**
         * dates holds 8 day strings, but only the first 7 are used for the windows. The per-day
         * arrays cover 7 days, and the display methods return 6 entries each.
         */
        private String dates[] = new String[8];
        private String dayLabels[] = new String[6];
        private float dayMinTemps[] = new float[7];
        private float dayMaxTemps[] = new float[7];
        private float nightMinTemps[] = new float[7];
        private float nightMaxTemps[] = new float[7];
        private int iconIds[] = new int[7];


        /**
         * All day and night summaries are built here in one pass. An exception stops the rest, so
         * later days keep their -9999 temperatures and a 0 icon.
         */
        ForecastData(String JSONstring) {
            // Every window starts as -9999, so a parse that stops early leaves no window at 0 K.
            Arrays.fill(dayMinTemps, -9999.0f);
            Arrays.fill(dayMaxTemps, -9999.0f);
            Arrays.fill(nightMinTemps, -9999.0f);
            Arrays.fill(nightMaxTemps, -9999.0f);
            try {
                JSONObject dataJson = new JSONObject(JSONstring);
                JSONArray listOfForecasts = dataJson.getJSONArray("list");
                forecastItems = new ArrayList<>();
                // Each entry needs "dt", "dt_txt", all three "main" temperatures and a "weather"
                // array. A missing one throws and ends the constructor before any window is
                // computed.
                for (int i = 0; i < listOfForecasts.length(); ++i) {
                    JSONObject oneForecast = listOfForecasts.getJSONObject(i);
                    ForecastItem item = new ForecastItem();
                    item.index = i;
                    item.timeMillis = oneForecast.getLong("dt") * 1000;
                    item.dateText = oneForecast.getString("dt_txt");
                    JSONObject main = oneForecast.getJSONObject("main");
                    item.temp = (float) main.getDouble("temp");
                    item.tempMin = (float) main.getDouble("temp_min");
                    item.tempMax = (float) main.getDouble("temp_max");
                    int weatherCode = optInt("id", oneForecast.getJSONArray("weather").getJSONObject(0));
                    item.iconId = owmCodeToIcon(weatherCode);
                    forecastItems.add(item);
                }

                // generate dates for the next 8 days and labels for the first 6:
                Calendar calendar = Calendar.getInstance();
                DateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                // Each label uses the app locale and spans two lines, day and month over the
                // weekday. Days 0 and 1 are prefixed with the localized "today" and "tomorrow"
                // strings.
                DateFormat labelFormat = new SimpleDateFormat("dd MMMM\nEEEE", WallpaperUtils.getAppLocale());
                Context context = contextRef.get();
                // The calendar starts at the current device time and moves forward one day per
                // pass, so dates[0] is today.
                for (int i = 0; i < 8; i++) {
                    Date date = calendar.getTime();
                    dates[i] = dbFormat.format(date);

                    if (i == 0) {
                        dayLabels[i] = context.getString(StringIds.today) + " " + labelFormat.format(date);
                    }
                    if (i == 1) {
                        dayLabels[i] = context.getString(StringIds.tomorrow) + " " + labelFormat.format(date);
                    }
                    if (i > 1 && i < 6) {
                        dayLabels[i] = labelFormat.format(date);
                    }

                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }


                // calculate day/night temps, icon IDs for the next 7 days
                int i;
                // For day i, the night is (midnight, 06:00] and the day is (noon, 18:00]. Entries
                // exactly at midnight or noon are left out, while those at 06:00 or 18:00 are
                // included.
                for (i = 0; i < 7; i++) {
                    String midnightText = dates[i] + "T" + "00:00:00";
                    String morningText = dates[i] + "T" + "06:00:00";
                    String noonText = dates[i] + "T" + "12:00:00";
                    String eveningText = dates[i] + "T" + "18:00:00";
                    long midnightMillis = parseUtcMillis(midnightText);
                    long morningMillis = parseUtcMillis(morningText);
                    long noonMillis = parseUtcMillis(noonText);
                    long eveningMillis = parseUtcMillis(eveningText);
                    nightMinTemps[i] = minTempBetween(midnightMillis, morningMillis);
                    nightMaxTemps[i] = maxTempBetween(midnightMillis, morningMillis);
                    dayMinTemps[i] = minTempBetween(noonMillis, eveningMillis);
                    dayMaxTemps[i] = maxTempBetween(noonMillis, eveningMillis);
                    // The day icon is taken from the first listed entry in the noon-to-evening
                    // window.
                    iconIds[i] = findIconId(noonMillis, eveningMillis);
                }


            } catch (Exception e) {
                Log.e("OpenWeatherMap", "Error! " + e, e);
            }
        }

        /**
         * Uses 1000 K as a "nothing seen yet" value and turns it into -9999 when no entry falls in
         * the window. Example: entries of 281.5 and 279.0 in the window give 279.0; an empty
         * window gives -9999.
         */
        private float minTempBetween(long startMillis, long endMillis) {
            float minTemp = 1000;
            for (ForecastItem item : forecastItems) {
                long time = item.timeMillis;
                if (time > startMillis && time <= endMillis && item.tempMin < minTemp) {
                    minTemp = item.tempMin;
                }
            }
            if (minTemp == 1000) {
                minTemp = -9999.0f;
            }
            return minTemp;
        }

        /**
         * Starts at -9999, so an empty window returns that value directly, which the format
         * methods treat as missing.
         */
        private float maxTempBetween(long startMillis, long endMillis) {
            float maxTemp = -9999.0f;
            for (ForecastItem item : forecastItems) {
                long time = item.timeMillis;
                if (time > startMillis && time <= endMillis && item.tempMax > maxTemp) {
                    maxTemp = item.tempMax;
                }
            }
            return maxTemp;
        }

        /**
         * Returns the icon of the first entry in list order whose time is in (start, end], or
         * -9999 when there is none.
         */
        private int findIconId(long startMillis, long endMillis) {
            for (ForecastItem item : forecastItems) {
                long time = item.timeMillis;
                if (time > startMillis && time <= endMillis) {
                    return item.iconId;
                }
            }
            //  finds nothing, return default value
            return -9999;
        }

        /**
         * Covers days 0 to 5. A day without an icon gets an empty text.
         */
        String[] getDescriptions() {
            String descriptions[] = new String[6];
            Context context = contextRef.get();
            Resources res = context.getResources();
            for (int i = 0; i < 6; i++) {
                String resStr;
                if (iconIds[i] != -9999) {
                    resStr = "yn" + iconIds[i];
                    // The string resource is looked up by the name "yn" plus the icon index, so
                    // icon 5 looks for "yn5". getIdentifier returns 0 for an unknown name, and
                    // getString then throws, which ends the update in the caller's catch.
                    descriptions[i] = context.getString(res.getIdentifier(resStr, "string", context.getPackageName()));
                } else {
                    descriptions[i] = "";
                }
            }
            return descriptions;
        }

        String[] getDayLabels() {
            return dayLabels;
        }

        /**
         * Day ranges for days 0 to 5. A day missing either bound becomes "". Example: 285.15 K and
         * 291.15 K give "12...18°C".
         */
        String[] formatDayTemps() {
            String[] result = new String[6];  // for days 0,..5
            for (int i = 0; i < 6; i++) {
                if (dayMinTemps[i] == -9999.0f || dayMaxTemps[i] == -9999.0f) {
                    result[i] = "";
                } else {
                    int min = convertTemp(dayMinTemps[i]);
                    int max = convertTemp(dayMaxTemps[i]);
                    result[i] = "" + min + "..." + max + unitSymbol(useCelsius);
                }
            }
            return result;
        }

        /**
         * Night ranges for days 1 to 6, shifted down so that result[0] holds tomorrow's early
         * hours and today's night is not included.
         */
        String[] formatNightTemps() {
            String[] result = new String[6];  // for days 1,..6
            for (int i = 1; i < 7; i++) {
                if (nightMinTemps[i] == -9999.0f || nightMaxTemps[i] == -9999.0f) {
                    result[i - 1] = "";
                } else {
                    int min = convertTemp(nightMinTemps[i]);
                    int max = convertTemp(nightMaxTemps[i]);
                    result[i - 1] = "" + min + "..." + max + unitSymbol(useCelsius);
                }
            }
            return result;
        }

        /**
         * Builds " low...high°C" from tomorrow's night minimum and day maximum, then adds a rain
         * or snow word chosen from tomorrow's icon. Example: 280.15 K and 288.15 K with a rain
         * icon give " 7...15°C, " followed by the rain text.
         */
        String describeTomorrow() throws JSONException {
            float min = nightMinTemps[1];
            float max = dayMaxTemps[1];
            if (min == -9999.0f || max == -9999.0f) {
                throw new JSONException("not found temperature for tomorrow");
            }
            String resultText = "";
            // Icons not listed in either group add no word, so only the temperature part is
            // returned.
            switch (iconIds[1]) {
                case 5:
                case 6:
                case 9:
                case 10:
                case 11:
                case 22:
                case 25:
                case 41:
                    resultText = contextRef.get().getString(StringIds.rain);
                    break;
                case 7:
                case 8:
                case 12:
                case 13:
                case 14:
                case 20:
                case 21:
                case 23:
                case 26:
                case 27:
                case 28:
                case 29:
                case 31:
                case 32:
                case 33:
                case 34:
                case 42:
                case 43:
                case 44:
                case 45:
                case 47:
                case 48:
                case 49:
                case 50:
                    resultText = contextRef.get().getString(StringIds.snow);
                    break;
            }
            if (!resultText.isEmpty()) {
                resultText = ", " + resultText;
            }
            // The comparison is made after rounding, so two Kelvin values that round to the same
            // degree collapse into one number.
            int lowTemp = convertTemp(min);
            int highTemp = convertTemp(max);

                // When both ends match, only one value is shown; for example 15 and 15 give "
                // 15°C".
                if (lowTemp != highTemp)
                    resultText = lowTemp + "..." + highTemp + unitSymbol(useCelsius) + resultText;
                else
                    resultText =  highTemp + unitSymbol(useCelsius) + resultText;
            return  " "+resultText;
        }

        int[] getIconIds() {
            return iconIds;
        }

    }


    // endregion

    // map OpenWeatherMap current/forecast weather conditions codes to icon index
    // no sun/moon conditions expressed here.
    private int owmCodeToIcon(int code) {
        // Known OpenWeatherMap condition codes map to fixed icon indices. Other codes go to the
        // default branch.
        switch (code) {
            //Thunderstorm
            case 200:  // thunderstorm with light rain
            case 201:  // thunderstorm with rain
            case 202:  // thunderstorm with heavy rain
            case 210:  // light thunderstorm
            case 211:  // thunderstorm
            case 212:  // heavy thunderstorm
            case 221:  // ragged thunderstorm
            case 230:  // thunderstorm with light drizzle
            case 231:  // thunderstorm with drizzle
            case 232:  // thunderstorm with heavy drizzle
                return 11; //"Thunderstorm"

            //Drizzle
            case 300:  // light intensity drizzle
            case 301:  // drizzle
            case 302:  // heavy intensity drizzle
            case 310:  // light intensity drizzle rain
            case 311:  // drizzle rain
            case 312:  // heavy intensity drizzle rain
            case 313:  // shower rain and drizzle
            case 314:  // heavy shower rain and drizzle
            case 321:  // shower drizzle
                return 46; //"Rain Showers"

            //Rain
            case 500:  // light rain
            case 501:  // moderate rain
                return 5; //"Rain"
            case 502:  // heavy intensity rain
            case 503:  // very heavy rain
            case 504:  // extreme rain
            case 511:  // freezing rain
            case 520:  // light intensity shower rain
            case 521:  // shower rain
            case 522:  // heavy intensity shower rain
            case 531:  // ragged shower rain
                return 10; //"Heavy Rain"

            //Snow
            case 600:  // light snow
            case 601:  // snow
            case 602:  // heavy snow
                return 13; //"Snow"
            case 611:  // sleet
            case 612:  // shower sleet
                return 12; //"Sleet"
            case 615:  // light rain and snow
            case 616:  // rain and snow
                return 12; //"Sleet"
            case 620:  // light shower snow
            case 621:  // shower snow
            case 622:  // heavy shower snow
                return 12; //"Sleet"

            //Atmosphere
            case 701: // mist
            case 711: // smoke
            case 721: // haze
            case 731: // sand/dust whirls
            case 741: // fog
            case 751: // sand
            case 761: // dust
            case 762: // volcanic ash
            case 771: // squalls
            case 781: // tornado
                return 15; //"Fog"

            //Clear
            case 800: // clear sky
                return 1; //"Sunny"

            //Clouds
            case 801: // few clouds: 11-25%
                return 2; //"Partly Sunny"
            case 802: // scattered clouds: 25-50%
                return 3; //"Mostly Cloudy"
            case 803: // broken clouds: 51-84%
            case 804: // overcast clouds: 85-100%
                return 4; //"Cloudy"

            // Unlisted codes are logged and then mapped by their hundreds digit. For example, 623
            // gives 6, which maps to icon 13. A code outside groups 2, 3 and 5 to 8 falls through
            // to the return below.
            default:
                Log.e("OpenWeatherMap", "Unattended Owm Weather Code: " + code);
                int codeFirst = code / 100;
                switch (codeFirst) {
                    case 2: // thunderstorm
                        return 11; //"Thunderstorm"
                    case 3: // drizzle
                        return 46; //"Rain Showers"
                    case 5: // rain
                        return 10; //"Heavy Rain"
                    case 6: // snow
                        return 13; //"Snow"
                    case 7: // atmosphere
                        return 15; //"Fog"
                    case 8: // clouds
                        return 3; //"Mostly Cloudy"
                }
        }
        // Reached only from the default branch when the hundreds digit matches no group. A missing
        // "id" reads as 0 and also ends here, giving icon 4.
        return 4; //"Cloudy"
    }

}
