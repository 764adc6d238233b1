package galdeto.asign.client.util;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its response line. Bodies are not read, so the caller still gets the
 * whole response body, and the Authorization header's value is never written to the log.
 */
public class LoggingInterceptor implements Interceptor {

    private static final String TAG = "LoggingInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long startNanos = System.nanoTime();
        Log.d(TAG, "--> " + request.method() + " " + request.url()
                + (request.header("Authorization") != null ? " (authorized)" : ""));

        Response response = chain.proceed(request);

        long tookMs = (System.nanoTime() - startNanos) / 1000000L;
        Log.d(TAG, "<-- " + response.code() + " " + response.message() + " " + request.url()
                + " (" + tookMs + " ms, " + response.header("Content-Length", "unknown length") + ")");
        return response;
    }
}
