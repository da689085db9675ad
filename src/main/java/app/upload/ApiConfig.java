package app.upload;

/**
 * Where the HTTP API lives, set by the app.
 */
public final class ApiConfig {
    private static final ApiConfig instance = new ApiConfig();

    public String baseUrl;

    public static ApiConfig getInstance() {
        return instance;
    }
}
