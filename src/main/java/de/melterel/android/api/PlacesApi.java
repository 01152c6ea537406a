/*
 * Builds Places text-search requests and maps the "candidates" part of the response to Candidate
 * objects. The public searchLocation builds a GET URL from the configured endpoint, the API key
 * from resources and the search text, then hands it to the inherited doAPIGetCall with the lazily
 * created shared HttpClient.
 */
package de.melterel.android.api;

import android.content.Context;
import android.text.TextUtils;

import de.elvivio.app.BaseApplication;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpParamsBuilder;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.HttpTask;
import de.elvivio.http.api.ApiHelper;
import de.melterel.android.R;

public class PlacesApi extends ApiHelper {

    private HttpClient client = null;

    @Override
    protected HttpClient getHttpClient() {
        // The client is created on first use and then reused by every request of this instance.
        if (client == null) {
            client = new HttpClient(BaseApplication.getInstance());
            client.setDefaultContentType("application/json;charset=UTF-8");
            // Both timeouts are in milliseconds: 60 seconds to read and 10 seconds to connect.
            client.setReadTimeout(60000);
            client.setConnectTimeout(10000);
        }

        return client;
    }

    private HttpRequest searchLocation(String name, Context context) {
        HttpParamsBuilder paramsBuilder = new HttpParamsBuilder()
                .set("key", context.getResources().getString(R.string.places_api_key))
                .set("inputtype", "textquery")
                        .set("fields", "geometry,name")
                .set("input", name);

        String url = appendParams(context.getString(R.string.places_api_url), paramsBuilder);
        HttpRequest request = new HttpRequest(url);
        // prepareAPIRequest adds nothing here, and the method is set to GET after it.
        prepareAPIRequest(request);
        request.method = "GET";
        return request;
    }

    public HttpTask searchLocation(APIResultHandler<Candidate[]> handler, String name, Context context) {
        // Only the "candidates" element of the response is parsed into the Candidate array passed
        // to the handler.
        return doAPIGetCall(searchLocation(name, context), "candidates", Candidate[].class, handler);
    }

    @Override
    protected void prepareAPIRequest(HttpRequest request) {
        // Places API requests need no additional preparation
    }

    private static String appendParams(String url, HttpParamsBuilder paramsBuilder) {
        StringBuilder builder = new StringBuilder(url);
        String params = paramsBuilder.build();

        if (!TextUtils.isEmpty(params)) {
            // The separator depends on the base URL: "…/find" becomes "…/find?input=…", while
            // "…/find?x=1" becomes "…/find?x=1&input=…".
            builder.append(url.indexOf('?') >= 0 ? '&' : '?');
            builder.append(params);
        }

        return builder.toString();
    }

    /**
     * Only geometry.location.lat and lng are mapped, even though the request also asks for the
     * name field.
     */
    public static class Candidate {

        public Geometry geometry;

        public static class Geometry {
            public Location location;
        }

        public static class Location {

            public double lat;

            public double lng;
        }
    }
}
