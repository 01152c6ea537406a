package de.elvivio.http.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.http.JsonApiError;
import de.elvivio.json.JsonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the API clients. Requests run on background threads; the handler is called once, on the
 * main thread, unless the task was cancelled. A 2xx body is parsed as JSON into the type (whole, or
 * only the named member); Void and kotlin.Unit give null and String gives the body text. Other
 * statuses give a JsonApiError holding the body, and failures without a status give -1.
 */
public abstract class ApiHelper {

    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ApiHelper");
        thread.setDaemon(true);
        return thread;
    });

    protected abstract HttpClient getHttpClient();

    /** Adds what the API needs to a request; subclasses call it themselves while building it. */
    protected abstract void prepareAPIRequest(HttpRequest request);

    protected <T> HttpTask doAPIGetCall(HttpRequest request, String member, Class<T> type, APIResultHandler<T> handler) {
        return doAPICall("GET", request, member, type, handler);
    }

    protected <T> HttpTask doAPIPostCall(HttpRequest request, String member, Class<T> type, APIResultHandler<T> handler) {
        return doAPICall("POST", request, member, type, handler);
    }

    protected <T> HttpTask doAPIPutCall(HttpRequest request, String member, Class<T> type, APIResultHandler<T> handler) {
        return doAPICall("PUT", request, member, type, handler);
    }

    protected <T> HttpTask doAPIDeleteCall(HttpRequest request, String member, Class<T> type, APIResultHandler<T> handler) {
        return doAPICall("DELETE", request, member, type, handler);
    }

    private <T> HttpTask doAPICall(String method, HttpRequest request, String member, Class<T> type, APIResultHandler<T> handler) {
        request.method = method;
        HttpTask task = new HttpTask();
        task.setFuture(executor.submit(() -> {
            int status = -1;
            T result = null;
            Throwable error = null;
            try {
                HttpResult response = getHttpClient().execute(request);
                status = response.statusCode;
                if (!HttpResult.isStatusOK(status)) {
                    error = new JsonApiError(response.body);
                } else {
                    result = parse(response.body, member, type);
                }
            } catch (Exception e) {
                error = e;
            }
            int code = status;
            T value = result;
            Throwable failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!task.isCancelled()) {
                    handler.done(code, value, failure);
                }
            });
        }));
        return task;
    }

    private static <T> T parse(String body, String member, Class<T> type) {
        if (body == null || type == Void.class || type.getName().equals("kotlin.Unit")) {
            return null;
        }
        if (member != null) {
            JsonElement element = JsonParser.parseString(body).getAsJsonObject().get(member);
            body = element == null ? null : element.toString();
        }
        return type == String.class ? type.cast(body) : JsonUtils.readFromContent(body, type);
    }
}
