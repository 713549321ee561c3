package app.weather;

/**
 * Converts forecast condition codes into the smaller set of picture codes, using the same
 * groupings as the WeatherData constructor.
 */
public abstract class PictureCodeMapper {

    /**
     * The input must hold at least six entries, or the loop throws ArrayIndexOutOfBoundsException;
     * entries past index 5 are ignored. The result always has exactly six entries.
     */
    public static int[] toPictureCodes(int[] conditionCodes) {
        // A new int array starts at 0, so an unknown code reads the same as input code 1. This
        // includes the -9999 that WeatherApiFetcher stores for a day with no data.
        int[] discreteCodes = new int[6];

        // Only indices 0 to 5 are read. WeatherApiFetcher passes its seven-entry array, so the
        // seventh day is dropped here.
        for (int i = 0; i < 6; i++) {
            // Codes 1 to 4 shift down by one, for example 3 maps to 2. Grouped codes collapse to one
            // code, for example 42 maps to 7. Both 14 and the 21/28/29/33/34 group map to 12.
            switch (conditionCodes[i]) {
                case 1:
                    discreteCodes[i] = 0;
                    break;
                case 2:
                    discreteCodes[i] = 1;
                    break;
                case 3:
                    discreteCodes[i] = 2;
                    break;
                case 4:
                    discreteCodes[i] = 3;
                    break;
                case 7:
                case 12:
                case 42:
                case 43:
                case 47:
                case 48:
                    discreteCodes[i] = 7;
                    break;
                case 8:
                case 13:
                case 44:
                case 45:
                case 49:
                case 50:
                    discreteCodes[i] = 8;
                    break;
                case 10:
                    discreteCodes[i] = 4;
                    break;
                case 21:
                case 28:
                case 29:
                case 33:
                case 34:
                    discreteCodes[i] = 12;
                    break;
                case 5:
                case 6:
                case 9:
                case 41:
                    discreteCodes[i] = 5;
                    break;
                case 14:
                    discreteCodes[i] = 12;
                    break;
                case 20:
                case 23:
                case 26:
                case 27:
                case 31:
                case 32:
                    discreteCodes[i] = 10;
                    break;
                case 22:
                case 25:
                case 30:
                // 11 is grouped with 22, 25 and 30, not with 10.
                case 11:
                    discreteCodes[i] = 11;
                    break;
                case 15:
                    discreteCodes[i] = 9;
                    break;
                // 46 is produced by WeatherApiFetcher.mapWeatherCode, and it lands on 6 here.
                case 24:
                case 40:
                case 46:
                    discreteCodes[i] = 6;
                    break;
                default:
                    // Unknown codes keep the default value 0.
                    break;
            }
        }

        return discreteCodes;
    }
}
