package in.pelverix.data.remote;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one ApiService the screens share. The backend's address is the setting
 * {@value #BASE_URL_SETTING} (a system property), read on every call, so a changed setting builds a
 * new client.
 */
public class RetrofitClient {

    public static final String BASE_URL_SETTING = "pelverix.api.url";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    private static String builtFor;
    private static ApiService apiService;

    private RetrofitClient() {}

    /**
     * Always ends with a slash, as Retrofit requires of a base URL.
     */
    public static String getBaseUrl() {
        String url = System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * A path the backend returns relative to itself ("uploads/a.m4a" or "/uploads/a.m4a") as a
     * full address; a full "http" address is returned as it is.
     */
    public static String resolve(String path) {
        if (path.startsWith("http")) return path;
        return getBaseUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static synchronized ApiService getApiService() {
        String baseUrl = getBaseUrl();
        if (apiService == null || !baseUrl.equals(builtFor)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            // Callbacks touch views, so they are posted to the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            apiService = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
            builtFor = baseUrl;
        }
        return apiService;
    }
}
