/*
 * Downloads a multi-day forecast from WeatherAPI for a coordinate pair and passes a WeatherData
 * built from it to the launcher callbacks. requestWeather blocks while it works: it posts status
 * 0, then either publishes a placeholder for an unknown location or builds the request URL,
 * fetches the body with downloadText and hands it to WeatherReport. WeatherReport parses the JSON
 * once in its constructor and flattens every hourly entry into one list. From that list it derives
 * a night and a day temperature window and an icon for each day, which its getters format. The
 * unit flag and the weak context are outer fields that requestWeather sets before WeatherReport
 * reads them, so a report must only be built after those assignments.
 */
package app.weather;

import android.content.Context;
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
import java.text.ParsePosition;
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

// Fetches forecast data from the WeatherAPI service.
public class WeatherApiFetcher {
    /**
     * Ten request keys. requestWeather picks one per call with a random index from 0 to 9, so the
     * array length and that multiplier must change together.
     */
    private static final String[] apiKeys = {
            "YOUR_WEATHERAPI_KEY_1",
            "YOUR_WEATHERAPI_KEY_2",
            "YOUR_WEATHERAPI_KEY_3",
            "YOUR_WEATHERAPI_KEY_4",
            "YOUR_WEATHERAPI_KEY_5",
            "YOUR_WEATHERAPI_KEY_6",
            "YOUR_WEATHERAPI_KEY_7",
            "YOUR_WEATHERAPI_KEY_8",
            "YOUR_WEATHERAPI_KEY_9",
            "YOUR_WEATHERAPI_KEY_10"
    };
    /**
     * Renewed on every requestWeather call. WeatherReport reads strings and resources through it,
     * so it must be set before a report is built.
     */
    private WeakReference<Context> contextRef;
    /**
     * The unit used by every formatting step. requestWeather overwrites it for each request before
     * parsing starts.
     */
    private boolean useCelsius = true;

    WeatherApiFetcher() {
    }

    // Rounds a Celsius value and converts it to the currently selected unit.
    private int toDisplayTemp(float tempC) {
        // The value is rounded in Celsius first, then converted and rounded again. For example,
        // 21.6 °C becomes 22; in Fahrenheit, 22 × 1.8 + 32 = 71.6, which is shown as 72.
        int celsiusTemp = Math.round(tempC);
        return useCelsius ? celsiusTemp : Math.round(celsiusTemp * 1.8f + 32f);
    }

    // Converts WeatherAPI condition codes to the app's internal icon codes.
    private int mapWeatherCode(int code) {
        // Listed WeatherAPI codes map directly to icon codes; for instance, 1000 gives 1 and 1006
        // or 1009 give 4. Any other code is logged and then grouped by integer division by 100.
        switch (code) {
            case 1000:
                return 1;
            case 1003:
                return 3;
            case 1006:
            case 1009:
                return 4;
            case 1135:
            case 1147:
            case 1030:
                return 15;
            case 1183:
            case 1240:
            case 1180:
            case 1063:
            case 1198:
                return 5;
            case 1114:
            case 1117:
            case 1210:
            case 1213:
            case 1216:
            case 1222:
            case 1225:
            case 1237:
            case 1066:
            case 1219:
                return 13;
            case 1204:
            case 1261:
            case 1207:
            case 1252:
            case 1255:
            case 1258:
            case 1069:
            case 1249:
            case 1264:
                return 12;
            case 1153:
            case 1168:
            case 1171:
            case 1150:
            case 1072:
                return 46;
            case 1279:
            case 1282:
                return 14;
            case 1195:
            case 1201:
            case 1243:
            case 1246:
            case 1186:
            case 1189:
            case 1192:
                return 10;
            case 1273:
            case 1276:
            case 1087:
                return 11;
            default:
                Log.e("WeatherApi", "Unattended WeatherApi Weather Code: " + code);
                // The quotient picks the group. Code 615 gives 6 and so 13, while 1290 gives 12,
                // which no case lists, so it falls to 4.
                switch (code / 100) {
                    case 2:
                        return 11;
                    case 5:
                        return 10;
                    case 6:
                        return 13;
                    case 7:
                        return 15;
                    case 8:
                        return 3;
                    case 3:
                        return 46;
                    default:
                        return 4;
                }
        }
    }

    // Parses a local date-time string and returns its epoch milliseconds, or 0 on failure.
    private long convertToUtcMillis(String str) {
        try {
            // The pattern expects a yyyy-MM-dd date joined to a time by a literal T, as
            // WeatherReport builds it from a date and a suffix such as T06:00:00.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            // The string is parsed in the device's default time zone, and the formatter's calendar
            // keeps the parsed fields. The zone is then switched to GMT before the calendar's
            // milliseconds are read.
            df.setTimeZone(TimeZone.getDefault());
            df.parse(str);
            df.setTimeZone(TimeZone.getTimeZone("GMT-0"));
            return df.getCalendar().getTimeInMillis();
        } catch (Exception e) {
            // A failure returns 0 instead of throwing, so one bad date does not stop the window
            // loop in WeatherReport.
            Log.e("WeatherApi", "convertToUtcMillis: ", e);
            return 0L;
        }
    }

    // Returns the display suffix for the requested temperature unit.
    private String unitSymbol(boolean isCelsius) {
        return isCelsius ? "°C" : "°F";
    }

    // Downloads the response body of a GET request, or returns null on error.
    private String downloadText(String address) {
        // Both handles start as null so that the finally block can tell which of them were opened
        // before a failure.
        HttpURLConnection urlConnection = null;
        InputStream inStream = null;
        try {
            // The address passes through ServerUrl.of before the connection is opened, and only
            // GET is used.
            URL url = new URL(ServerUrl.of(address));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 ( compatible ) ");
            urlConnection.setRequestProperty("Accept", "*/*");
            // HttpURLConnection.getInputStream throws FileNotFoundException when the server
            // answers with an error status such as 404. The fallback then opens a new connection
            // through url.openStream and reads that instead.
            try {
                inStream = urlConnection.getInputStream();
            } catch (FileNotFoundException ex) {
                Log.e("WeatherApi", "Error " + ex + "\n try another way ");
                inStream = url.openStream();
            }
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            while (true) {
                final String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
                // Each line is followed by a line break, which the JSON parser reads as whitespace.
                builder.append("\r\n");
            }
            // Closing also happens in the finally block, which covers the paths that leave early
            // through an exception.
            inStream.close();
            urlConnection.disconnect();
            return builder.toString();
        } catch (Exception e) {
            Log.e("WeatherApi", "Error! " + e, e);
            // Any failure, such as a malformed URL or a read error, gives null, and requestWeather
            // then publishes nothing for this request.
            return null;
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("WeatherApi", "Error! " + e, e);
            }
        }
    }

    // Maps WeatherAPI moon phase strings to the app's internal numeric moon phase scale.
    private int mapMoonPhase(String phase) {
        // Matching is exact and case sensitive. The values climb from 0 for New Moon to 87 for
        // Waning Crescent, and any other string, Full Moon among them, falls to 50.
        switch (phase) {
            case "Waxing Crescent":
                return 12;
            case "First Quarter":
                return 25;
            case "Waxing Gibbous":
                return 37;
            case "Waning Gibbous":
                return 62;
            case "Last Quarter":
                return 75;
            case "Waning Crescent":
                return 87;
            case "New Moon":
                return 0;
            default:
                return 50;
        }
    }

    // Reads a numeric JSON field as a float, defaulting to NaN when absent.
    private static float readDouble(String name, JSONObject obj) {
        // optDouble returns NaN for a missing or non-numeric field, and the cast keeps it NaN.
        return (float) obj.optDouble(name);
    }

    // Reads an integer JSON field, defaulting to zero when absent.
    private static int readInt(String name, JSONObject obj) {
        // optInt gives 0 when the field is missing. A missing condition code therefore reaches
        // mapWeatherCode as 0, is logged, and falls to icon 4.
        return obj.optInt(name);
    }

    // Reads a nested JSON object, returning null when the field is absent.
    private static JSONObject readObject(String name, JSONObject obj) {
        // Callers chain these helpers. A null here makes the next read inside WeatherReport throw,
        // and its constructor catches that.
        return obj.optJSONObject(name);
    }

    // Loads location, current, forecast, sunrise/sunset, and condition data from WeatherAPI.
    void requestWeather(String latitude, String longitude, boolean useCelsius) {
        // When no SettingsManager instance exists yet, nothing happens at all: no status is posted
        // and no callback runs.
        SettingsManager manager = SettingsManager.peekInstance();
        if (manager != null) {
            this.contextRef = new WeakReference<>(manager.getContext());

            // In a debug build the call is only allowed on the thread named
            // "main-worker"; any other thread gets an exception.
            if (contextRef.get().getResources().getBoolean(BooleanResourceIds.debugBuild) &&
                    !Thread.currentThread().getName().equals("main-worker")) {
                Log.wtf("WeatherApi", "Not a worker thread!");
                throw new RuntimeException("Not a worker thread!");
            }

            // permitAll lifts the StrictMode checks on the calling thread, so the blocking network
            // read in downloadText is not reported as a violation there.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Status 0 marks a started request. The WeatherChecker status observer reacts to 0 by
            // detaching its observers shortly afterwards.
            manager.getWeatherStatusLiveData().postValue(0);

            // A latitude of "-1" marks an unknown location. A placeholder with code -1, empty
            // texts, no sun times (-9999) and moon phase 50 is published instead of a request.
            if (latitude.equals(String.valueOf(-1))) {
                final SettingsManager.LauncherCallbacks launcherCallbacks = SettingsManager.getLauncherCallbacks();
                if (launcherCallbacks != null) {
                    launcherCallbacks.setWeatherInfo(new WeatherData(
                            contextRef.get(), -1, "", "", -9999L, -9999L, false, true, 50, null, null, null, null, null));
                }

            } else {
                String request;

                // Math.random is below 1, so the index runs from 0 to 9 and always fits apiKeys.
                int apiKeyIndex = (int) (Math.random() * 10);

                // days=5 asks for five forecast days, and air quality and alerts are turned off.
                // The coordinates are sent as given, joined by a comma.
                request = "https://api.weatherapi.com/v1/forecast.json" +
                        "?days=5" +
                        "&aqi=no&alerts=no&" +
                        "q=" + latitude + "," + longitude + "&key=" + apiKeys[apiKeyIndex];

                // This is stored before parsing because WeatherReport and toDisplayTemp read the
                // field, not the parameter.
                this.useCelsius = useCelsius;

                String response = downloadText(request);
                if (response != null) {
                    // The constructor does all the parsing and catches its own errors, so a
                    // malformed body still yields a report that holds its defaults.
                    WeatherReport data = new WeatherReport(response);
                    // The seven per-day icon codes go through PictureCodeMapper, with -9999 for
                    // days whose window held no hour.
                    int[] pictureCodes = PictureCodeMapper.toPictureCodes(data.getIconCodes());
                    // getTomorrowSummary throws when tomorrow's temperatures are missing, and
                    // getConditionTexts throws on a missing string resource. Either one aborts
                    // this block, so no WeatherData is published for the request.
                    try {
                        final SettingsManager.LauncherCallbacks launcherCallbacks = SettingsManager.getLauncherCallbacks();
                        if (launcherCallbacks != null) {
                            launcherCallbacks.setWeatherInfo(new WeatherData(
                                    contextRef.get(), data.getIconCode(), data.getCurrentTemp(), data.getTomorrowSummary(), data.getSunrise(),
                                    data.getSunset(), data.isDayTime(), data.isNightTime(), data.getMoonPhase(), data.getDayLabels(),
                                    data.getTempRanges(), data.getNextTempRanges(), data.getConditionTexts(), pictureCodes));
                        }
                    } catch (Exception e) {
                        Log.e("WeatherApi", "Error! " + e, e);
                    }
                }
            }
        }
    }

    /**
     * A parsed view of one forecast response, built once per request; its getters only read the
     * fields the constructor filled. Index 0 of each per-day array is today, 1 is tomorrow, and so
     * on.
     */
    private class WeatherReport {
        /**
         * Both sun times stay 0 unless both parse.
         */
        private long sunriseMillis = 0L;
        private long sunsetMillis = 0L;
        private boolean isDay = false;
        private boolean isNight = false;
        private int iconCode = 0;
        private String currentTemp = "";
        private String localTime = "";
        /**
         * Starts at 50, the same value mapMoonPhase gives for an unlisted phase.
         */
        private int moonPhase = 50;
        /**
         * Six labels from today onward, while the window arrays hold seven days; each getter reads
         * only the indexes it needs.
         */
        private final String[] dayLabels = new String[6];
        /**
         * Per-day temperature windows in Celsius, where -9999 means that no hourly entry fell in
         * the window.
         */
        private final float[] dayMinTemps = new float[7];
        private final float[] dayMaxTemps = new float[7];
        private final float[] nightMinTemps = new float[7];
        private final float[] nightMaxTemps = new float[7];
        /**
         * The icon of the first hour in each day's afternoon window. These start at 0, not -9999,
         * so any day the window loop never reaches keeps 0.
         */
        private final int[] iconCodes = new int[7];
        /**
         * Every hourly entry of every forecast day, in response order. It is created in the
         * constructor before any window search reads it.
         */
        private List<ForecastItem> hourlyForecast;

        // Parses the forecast JSON and computes per-day display values.
        WeatherReport(String json) {
            // Every window starts as -9999, so a parse that stops early leaves no window at 0 °C.
            Arrays.fill(dayMinTemps, -9999f);
            Arrays.fill(dayMaxTemps, -9999f);
            Arrays.fill(nightMinTemps, -9999f);
            Arrays.fill(nightMaxTemps, -9999f);
            try {
                // Any exception from here on stops the parse. Fields set so far keep their values,
                // and the rest keep their defaults.
                JSONObject root = new JSONObject(json);
                JSONObject location = readObject("location", root);
                JSONObject current = readObject("current", root);
                JSONObject forecast = readObject("forecast", root);
                JSONArray forecastDay = forecast.getJSONArray("forecastday");
                JSONObject firstDay = forecastDay.getJSONObject(0);
                JSONObject astro = readObject("astro", firstDay);

                // Formatted from the location's epoch seconds, using the device's own time zone.
                localTime = android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", location.getLong("localtime_epoch") * 1000L).toString();
                String dateStr = firstDay.getString("date");
                // Sunrise and sunset arrive as 12-hour times such as 06:42 AM. They are joined to
                // the first day's date so that the pattern below can parse them.
                String sunriseStr = dateStr + " " + astro.getString("sunrise");
                String sunsetStr = dateStr + " " + astro.getString("sunset");

                // Parsing with a ParsePosition returns null instead of throwing when the text does
                // not match, which is what lets the null check below skip such values.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH);
                Date sunriseDate = df.parse(sunriseStr, new ParsePosition(0));
                Date sunsetDate = df.parse(sunsetStr, new ParsePosition(0));
                // "No sunrise" or "No sunset" (polar day or night) leaves both times at 0 and the
                // parse goes on; the renderer then goes by the day and night flags below.
                if (sunriseDate != null && sunsetDate != null) {
                    sunriseMillis = sunriseDate.getTime();
                    sunsetMillis = sunsetDate.getTime();
                }
                // When sunrise comes out later than sunset, one of them moves by a day (86,400,000
                // ms) so that sunrise precedes sunset. Sunrise moves back if sunset is still ahead
                // of now; otherwise sunset moves forward.
                if (sunriseMillis > sunsetMillis) {
                    if (sunsetMillis > System.currentTimeMillis()) {
                        sunriseMillis = sunriseMillis - 24 * 3600 * 1000;
                        Log.i("WeatherApi", "(weather) sunrise time decreased by 24 h");
                    } else {
                        sunsetMillis = sunsetMillis + 24 * 3600 * 1000;
                        Log.i("WeatherApi", "(weather) sunset time increased by 24 h");
                    }
                }

                // The moon phase comes from the first day's astro block, and the condition code
                // from the current block.
                moonPhase = mapMoonPhase(astro.getString("moon_phase"));
                int code = readInt("code", readObject("condition", current));
                iconCode = mapWeatherCode(code);
                // is_day is 1 by day and 0 by night at the current hour. These fill the day and
                // night flags that the renderer goes by when there are no sun times.
                isDay = readInt("is_day", current) == 1;
                isNight = !isDay;

                // For example, temp_c 21.6 gives 22°C, or 72°F when Celsius is off.
                int tempDisplay = toDisplayTemp(readDouble("temp_c", current));
                currentTemp = tempDisplay + unitSymbol(useCelsius);

                hourlyForecast = new ArrayList<>();
                // hourIndex keeps counting across days, so five days of 24 hours are numbered 0 to
                // 119.
                int hourIndex = -1;
                for (int k = 0; k < forecastDay.length(); ++k) {
                    JSONObject day = forecastDay.getJSONObject(k);
                    JSONArray hourArray = day.getJSONArray("hour");
                    for (int i = 0; i < hourArray.length(); i++) {
                        ++hourIndex;
                        JSONObject hour = hourArray.getJSONObject(i);
                        ForecastItem item = new ForecastItem();
                        item.index = hourIndex;
                        // time_epoch is in seconds; it is scaled to milliseconds to match the
                        // window bounds.
                        item.timeMillis = hour.getLong("time_epoch") * 1000L;
                        item.timeText = hour.getString("time");
                        item.tempC = (float) hour.getDouble("temp_c");
                        int hourCode = readInt("code", readObject("condition", hour));
                        item.iconCode = mapWeatherCode(hourCode);
                        hourlyForecast.add(item);
                    }
                }

                // The day dates come from the device calendar starting today, not from the dates
                // in the response.
                Calendar calendar = Calendar.getInstance();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                DateFormat labelFormat = new SimpleDateFormat("dd MMMM\nEEEE", WallpaperUtils.getAppLocale());
                Context context = contextRef.get();
                // Eight dates are built: the labels use the first six and the window loop uses the
                // first seven.
                String[] dates = new String[8];

                for (int i = 0; i < 8; i++) {
                    final Date date = calendar.getTime();
                    dates[i] = dateFormat.format(date);
                    if (i == 0) {
                        dayLabels[i] = context.getString(StringIds.today) + " " +
                                labelFormat.format(date);
                    }
                    if (i == 1) {
                        dayLabels[i] = context.getString(StringIds.tomorrow) + " " +
                                labelFormat.format(date);
                    }
                    if (i > 1 && i < 6) {
                        dayLabels[i] = labelFormat.format(date);
                    }
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }

                String str00 = "T00:00:00";
                String str06 = "T06:00:00";
                String str12 = "T12:00:00";
                String str18 = "T18:00:00";
                long ms00;
                long ms06;
                long ms12;
                long ms18;
                // Each day gets a night window from 00:00 to 06:00 and a day window from 12:00 to
                // 18:00. Each window excludes its start and includes its end, so the hours 01:00
                // to 06:00 and 13:00 to 18:00 count. With days=5, days 5 and 6 normally find no
                // hours and keep -9999.
                for (int j = 0; j < 7; j++) {
                    ms00 = convertToUtcMillis(dates[j] + str00);
                    ms06 = convertToUtcMillis(dates[j] + str06);
                    nightMinTemps[j] = minTempBetween(ms00, ms06);
                    nightMaxTemps[j] = maxTempBetween(ms00, ms06);

                    ms12 = convertToUtcMillis(dates[j] + str12);
                    ms18 = convertToUtcMillis(dates[j] + str18);
                    dayMinTemps[j] = minTempBetween(ms12, ms18);
                    dayMaxTemps[j] = maxTempBetween(ms12, ms18);

                    // The day icon is the one of the first matching hour, normally 13:00.
                    iconCodes[j] = findIconBetween(ms12, ms18);
                }
            } catch (Exception e) {
                Log.e("WeatherApi", "Error! " + e, e);
            }
        }

        // Returns the icon code of the first hourly entry inside a time interval, or -9999.
        private int findIconBetween(long startMillis, long endMillis) {
            // The list is in response order, so the earliest hour inside the interval wins.
            for (ForecastItem item : hourlyForecast) {
                if (item.timeMillis > startMillis && item.timeMillis <= endMillis) {
                    return item.iconCode;
                }
            }
            return -9999;
        }

        // Returns the highest forecast temperature inside a time interval.
        private float maxTempBetween(long startMillis, long endMillis) {
            // -9999 doubles as the empty result, the value the getters test for.
            float maxValue = -9999f;
            for (ForecastItem item : hourlyForecast) {
                if (item.timeMillis > startMillis && item.timeMillis <= endMillis) {
                    if (item.tempC > maxValue) {
                        maxValue = item.tempC;
                    }
                }
            }
            return maxValue;
        }

        // Returns the lowest forecast temperature inside a time interval.
        private float minTempBetween(long startMillis, long endMillis) {
            // 1000 serves as a start above any real reading. If no entry matched, it is swapped
            // for -9999, so both helpers report an empty window the same way.
            float minValue = 1000f;
            for (ForecastItem item : hourlyForecast) {
                if (item.timeMillis > startMillis && item.timeMillis <= endMillis) {
                    if (item.tempC < minValue) {
                        minValue = item.tempC;
                    }
                }
            }
            if (minValue == 1000f) {
                minValue = -9999f;
            }
            return minValue;
        }

        // Converts icon codes into localized condition strings.
        String[] getConditionTexts() {
            // Only indexes 0 to 5 are used, covering today and the next five days.
            String[] conditionTexts = new String[6];
            Context context = contextRef.get();
            for (int i = 0; i < 6; i++) {
                if (iconCodes[i] != -9999) {
                    // The resource name is yn followed by the icon code, such as yn4.
                    // getIdentifier returns 0 when no such string exists, and getString then
                    // throws.
                    final String identifier = "yn" + iconCodes[i];
                    conditionTexts[i] = context.getString(context.getResources().getIdentifier(
                            identifier, "string", context.getPackageName()));
                } else {
                    conditionTexts[i] = "";
                }
            }
            return conditionTexts;
        }

        String getCurrentTemp() {
            return currentTemp;
        }

        String[] getDayLabels() {
            return dayLabels;
        }

        int getMoonPhase() {
            return moonPhase;
        }

        long getSunrise() {
            return sunriseMillis;
        }

        long getSunset() {
            return sunsetMillis;
        }

        // Formats the daytime temperature range for each of six days.
        String[] getTempRanges() {
            // Uses day windows 0 to 5, and shows a day only when both bounds were found. For
            // example, 9.4 and 17.6 °C give 9...18°C.
            String[] ranges = new String[6];
            for (int i = 0; i < 6; i++) {
                if (dayMinTemps[i] != -9999f && dayMaxTemps[i] != -9999f) {
                    int lowTemp = toDisplayTemp(dayMinTemps[i]);
                    int highTemp = toDisplayTemp(dayMaxTemps[i]);
                    ranges[i] = lowTemp + "..." + highTemp + unitSymbol(useCelsius);
                } else {
                    ranges[i] = "";
                }
            }
            return ranges;
        }

        // Formats the night temperature range for each of the next six days.
        String[] getNextTempRanges() {
            // Today is skipped: the night window of day i goes into slot i − 1, so slot 0 holds
            // tomorrow's night.
            String[] ranges = new String[6];
            for (int i = 1; i < 7; ++i) {
                if (this.nightMinTemps[i] == -9999f || this.nightMaxTemps[i] == -9999f) {
                    ranges[i - 1] = "";
                } else {
                    int lowTemp = toDisplayTemp(this.nightMinTemps[i]);
                    int highTemp = toDisplayTemp(this.nightMaxTemps[i]);
                    ranges[i - 1] = lowTemp + "..." + highTemp + unitSymbol(useCelsius);
                }
            }
            return ranges;
        }

        // Builds the compact tomorrow forecast summary string.
        String getTomorrowSummary() throws JSONException {
            // Pairs tomorrow's night low with tomorrow's day high.
            float minTemp = nightMinTemps[1];
            float maxTemp = dayMaxTemps[1];
            if (minTemp == -9999 || maxTemp == -9999) {
                throw new JSONException("not found temperature for tomorrow");
            } else {
                String warning;
                // Tomorrow's day icon decides whether a rain or snow warning is appended after a
                // comma.
                switch (iconCodes[1]) {
                    case 5:
                    case 6:
                    case 9:
                    case 10:
                    case 11:
                    case 22:
                    case 25:
                    case 41:
                        warning = contextRef.get().getString(StringIds.rainWarning);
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
                        warning = contextRef.get().getString(StringIds.snowWarning);
                        break;

                    default:
                        warning = "";
                        break;
                }
                if (!warning.isEmpty()) {
                    warning = ", " + warning;
                }
                int lowTemp = toDisplayTemp(minTemp);
                int highTemp = toDisplayTemp(maxTemp);
                String temperatures = Integer.toString(highTemp);
                // When both rounded values are equal, only one number is shown. For example, the
                // result is " 12...18°C" plus any warning, or " 15°C" when both round to 15.
                if (lowTemp != highTemp) {
                    temperatures = lowTemp + "..." + highTemp;
                }
                return " " + temperatures + unitSymbol(useCelsius) + warning;
            }
        }

        int getIconCode() {
            return iconCode;
        }

        /**
         * Returns the array itself, so changes made by a caller show up in the report.
         */
        int[] getIconCodes() {
            return iconCodes;
        }

        /**
         * Once is_day has been read, this and isNightTime are always opposite; both stay false if
         * parsing stopped before that point.
         */
        boolean isDayTime() {
            return isDay;
        }

        boolean isNightTime() {
            return isNight;
        }
    }
}
