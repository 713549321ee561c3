/*
 * Looks up places by text or by coordinates through two web geocoders and turns the JSON replies
 * into Android Address objects. A shared download helper fetches each URL, after ServerUrl.of, and
 * returns the body as text for the geocoder to parse. The Google geocoder is static and reports
 * failure by throwing. The OSM geocoder is a lazily created singleton that logs failure and
 * returns null. Both ask for replies in the language of the app locale.
 */
package app.weather;

import android.location.Address;
import android.util.Log;

import com.zalrevio.WallpaperUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Web geocoders used after Android's Geocoder: the Google Geocoding API, then OpenStreetMap's
 * Nominatim. Both return addresses with locality, admin area, country, address line 0 and
 * coordinates.
 */
public class Geocoders {

    /**
     * Joins the response lines with a newline after each, so a body of lines "a" and "b" becomes
     * "a\nb\n". The finally block disconnects whether reading succeeds or throws. An error status
     * makes getInputStream throw, and that IOException reaches the caller.
     */
    private static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerUrl.of(address)).openConnection();
        try {
            connection.setRequestProperty("User-Agent", "com.zalrevio (Android)");
            // Both parsers expect a JSON body.
            connection.setRequestProperty("Accept", "application/json");
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            reader.close();
            return builder.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Percent-encodes free text for a query parameter, so "New York" becomes "New+York". UTF-8 is
     * always supported, so the declared IOException does not arise in practice.
     */
    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * Google Geocoding API. A failed request or a status other than OK and ZERO_RESULTS throws.
     */
    public static class GoogleGeocoder {
        /**
         * Sent as the key parameter of every Google request.
         */
        private static final String API_KEY = "YOUR_GOOGLE_GEOCODING_API_KEY";

        /**
         * The query is encoded before it goes into the address parameter, so spaces and ampersands
         * cannot break the URL.
         */
        public static List<Address> findAddresses(String query, int maxResults) throws Exception {
            return request("address=" + encode(query), maxResults);
        }

        /**
         * Coordinates use Java's default double text, so 48.85 and 2.35 give latlng=48.85,2.35.
         */
        public static List<Address> reverseGeocode(double latitude, double longitude, int maxResults) throws Exception {
            return request("latlng=" + latitude + "," + longitude, maxResults);
        }

        /**
         * Checks status before reading results. ZERO_RESULTS returns an empty list, any status
         * other than OK throws IOException, and only OK goes on to parsing.
         */
        private static List<Address> request(String parameter, int maxResults) throws Exception {
            Locale locale = WallpaperUtils.getAppLocale();
            JSONObject root = new JSONObject(download("https://maps.googleapis.com/maps/api/geocode/json?"
                    + parameter + "&language=" + locale.getLanguage() + "&key=" + API_KEY));
            String status = root.getString("status");
            List<Address> addresses = new ArrayList<>();
            if (status.equals("ZERO_RESULTS")) {
                return addresses;
            }
            if (!status.equals("OK")) {
                throw new IOException("Google geocoder status " + status);
            }
            JSONArray results = root.getJSONArray("results");
            // Stops at whichever comes first, the end of results or maxResults addresses. A
            // maxResults of 0 or less gives an empty list.
            for (int i = 0; i < results.length() && addresses.size() < maxResults; i++) {
                JSONObject result = results.getJSONObject(i);
                Address address = new Address(locale);
                JSONArray components = result.getJSONArray("address_components");
                for (int j = 0; j < components.length(); j++) {
                    JSONObject component = components.getJSONObject(j);
                    // Matching the quoted type inside the array's JSON text keeps "sublocality"
                    // from matching "locality". A component with several types takes only the
                    // first branch it matches.
                    String types = component.getJSONArray("types").toString();
                    if (types.contains("\"locality\"")) {
                        address.setLocality(component.getString("long_name"));
                    } else if (types.contains("\"administrative_area_level_1\"")) {
                        address.setAdminArea(component.getString("long_name"));
                    } else if (types.contains("\"country\"")) {
                        address.setCountryName(component.getString("long_name"));
                        address.setCountryCode(component.optString("short_name"));
                    }
                }
                // optString gives an empty line when formatted_address is absent. A missing
                // geometry, location, lat or lng throws JSONException instead.
                address.setAddressLine(0, result.optString("formatted_address"));
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                address.setLatitude(location.getDouble("lat"));
                address.setLongitude(location.getDouble("lng"));
                addresses.add(address);
            }
            return addresses;
        }
    }

    /**
     * OpenStreetMap Nominatim. Never throws: a failed request gives null.
     */
    public static class OsmGeocoder {
        /**
         * Created on the first getInstance call and then shared. It has no fields, so calls share
         * no state.
         */
        private static OsmGeocoder instance;

        public static synchronized OsmGeocoder getInstance() {
            if (instance == null) {
                instance = new OsmGeocoder();
            }
            return instance;
        }

        /**
         * The limit is sent to the server, and the loop caps the list again. Any exception from
         * the network, the JSON or toAddress is logged and turned into null, so callers must tell
         * null (failure) apart from an empty list (no match).
         */
        public List<Address> findAddresses(String query, int maxResults) {
            try {
                JSONArray results = new JSONArray(download("https://nominatim.openstreetmap.org/search?q=" + encode(query)
                        + "&format=json&addressdetails=1&limit=" + maxResults + "&accept-language=" + WallpaperUtils.getAppLocale().getLanguage()));
                List<Address> addresses = new ArrayList<>();
                for (int i = 0; i < results.length() && addresses.size() < maxResults; i++) {
                    addresses.add(toAddress(results.getJSONObject(i)));
                }
                return addresses;
            } catch (Exception e) {
                Log.e("OsmGeocoder", "Error searching addresses", e);
                return null;
            }
        }

        /**
         * A reply object with an error key gives an empty list rather than null. Only a thrown
         * exception gives null.
         */
        public List<Address> reverseGeocode(double latitude, double longitude) {
            try {
                JSONObject result = new JSONObject(download("https://nominatim.openstreetmap.org/reverse?lat=" + latitude + "&lon=" + longitude
                        + "&format=json&addressdetails=1&accept-language=" + WallpaperUtils.getAppLocale().getLanguage()));
                List<Address> addresses = new ArrayList<>();
                if (!result.has("error")) {
                    addresses.add(toAddress(result));
                }
                return addresses;
            } catch (Exception e) {
                Log.e("OsmGeocoder", "Error getting address", e);
                return null;
            }
        }

        /**
         * Locality takes the first of city, town, village and hamlet that is present, so a result
         * with both town and village uses the town. The country code is upper-cased, so "fr"
         * becomes "FR", and it is empty when missing. lat and lon arrive as strings and are
         * parsed, so a missing or non-numeric value throws and the calling method returns null.
         */
        private Address toAddress(JSONObject result) throws Exception {
            Address address = new Address(WallpaperUtils.getAppLocale());
            JSONObject details = result.optJSONObject("address");
            if (details != null) {
                for (String key : new String[]{"city", "town", "village", "hamlet"}) {
                    if (details.has(key)) {
                        address.setLocality(details.getString(key));
                        break;
                    }
                }
                if (details.has("state")) {
                    address.setAdminArea(details.getString("state"));
                }
                if (details.has("country")) {
                    address.setCountryName(details.getString("country"));
                }
                address.setCountryCode(details.optString("country_code").toUpperCase(Locale.ROOT));
            }
            address.setAddressLine(0, result.optString("display_name"));
            address.setLatitude(Double.parseDouble(result.getString("lat")));
            address.setLongitude(Double.parseDouble(result.getString("lon")));
            return address;
        }
    }
}
