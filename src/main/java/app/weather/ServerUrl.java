package app.weather;

/**
 * The one place the weather and geocoding URLs go through. The system property zalrevio.server
 * (for example "http://127.0.0.1:8080") replaces the scheme and host of each fixed https URL and
 * keeps its path and query; unset, the URLs stay as written.
 */
public final class ServerUrl {
    private ServerUrl() {
    }

    public static String of(String url) {
        // An empty property value is treated the same as an unset one.
        String server = System.getProperty("zalrevio.server", "");
        return server.isEmpty() ? url : url.replaceFirst("^https://[^/]+", server);
    }
}
