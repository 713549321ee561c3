package app.weather;

/**
 * Location values that the automatic and manual location paths publish on the location live data.
 */
public class LocationModels {

    /**
     * Coordinates as the strings saved in the "latitude" and "longitude" preferences, with the
     * place name saved as "titleLocationName".
     */
    public static class LocationData {
        /**
         * Kept as the preference strings, without parsing. WeatherApiFetcher treats a latitude of
         * exactly "-1" as an unknown location.
         */
        private final String latitude;
        private final String longitude;
        private final String name;

        public LocationData(String latitude, String longitude, String name) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }
    }
}
