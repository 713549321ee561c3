package app.weather;

/**
 * One forecast entry as the three providers parse it. Each provider fills its own fields:
 * WeatherFetcher dateText, temp, tempMin, tempMax, iconId; WeatherApiFetcher timeText, tempC,
 * iconCode; WeatherLoader timeText, symbolIndex, temperature. All set index and timeMillis.
 */
public class ForecastItem {
    /**
     * WeatherApiFetcher keeps this index counting across all forecast days, so it does not restart
     * at 0 each day.
     */
    int index;
    /**
     * Epoch milliseconds. WeatherApiFetcher's window searches compare this value.
     */
    long timeMillis;
    String dateText;
    String timeText;
    float temp;
    float tempMin;
    float tempMax;
    float tempC;
    float temperature;
    int iconId;
    int iconCode;
    int symbolIndex;
}
