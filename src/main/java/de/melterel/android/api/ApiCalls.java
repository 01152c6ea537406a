/*
 * Builds and sends every request the app makes to its backend API, and keeps the login token that
 * authorizes them. Each public method pairs with a builder of the same name that makes an
 * HttpRequest from baseUrl plus a path. The builder then passes the request through
 * prepareAPIRequest, which appends the apiKey query parameter and adds the Authorization and
 * PushInstallationId headers, and sets the HTTP method. The inherited
 * doAPIGetCall/doAPIPostCall/doAPIPutCall/doAPIDeleteCall then send it and hand the parsed body to
 * the caller's APIResultHandler. The token lives in ApplicationPreferencesStore and is shared
 * through static state, so every instance sends the same credentials.
 */
package de.melterel.android.api;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;

import de.elvivio.app.ApplicationPreferencesStore;
import de.elvivio.app.BaseApplication;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpParamsBuilder;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.HttpTask;
import de.elvivio.http.HttpWriteRequest;
import de.elvivio.http.api.ApiHelper;
import de.elvivio.http.entity.HttpEntityBuilder;
import de.elvivio.json.JsonUtils;
import de.melterel.android.R;
import de.melterel.android.app.brochures.TrackingEvent;
import de.melterel.android.app.cashbackHistory.ReceiptsData;
import de.melterel.android.app.cashbackHistory.Transaction;
import de.melterel.android.app.cashbackRedemption.PaymentInformation;
import de.melterel.android.app.receiptUpload.ReceiptUploadData;
import de.melterel.android.app.start.StartPage;
import de.melterel.android.model.AcceptanceModel;
import de.melterel.android.model.AcceptanceModelPost;
import de.melterel.android.model.BankDataModel;
import de.melterel.android.model.Branch;
import de.melterel.android.model.BranchInfo;
import de.melterel.android.model.BrochurePage;
import de.melterel.android.model.CashbackContactModel;
import de.melterel.android.model.Consent;
import de.melterel.android.model.Favorite;
import de.melterel.android.model.FullBranch;
import de.melterel.android.model.HelpFormModel;
import de.melterel.android.model.History;
import de.melterel.android.model.LoginData;
import de.melterel.android.model.LoginResponse;
import de.melterel.android.model.MarketingConsent;
import de.melterel.android.model.RegistrationData;
import de.melterel.android.model.Retailer;
import de.melterel.android.model.SuccessMessageModel;
import de.melterel.android.model.UserData;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ApiCalls extends ApiHelper {
    /**
     * Static and shared by every instance; setToken notifies each registered listener in HashSet
     * iteration order, which carries no ordering guarantee.
     */
    private static Collection<TokenChangeListener> tokenChangeListeners = new HashSet<>();

    /**
     * Preference key under which the login token is stored and read back by getToken.
     */
    private static final String API_VALUE_TOKEN = "Api-Value-Token";
    private static final String API_CACHE_NAME = "API-Cache";

    /**
     * Placeholder in tracking bug URLs, replaced by a cache-busting timestamp
     **/
    private static final String trackingBugPlaceholder = "%%CACHEBUSTER%%";
    /**
     * Used only in the User-Agent header of tracking-bug requests.
     */
    private static final String versionName = "3.0.7";

    /**
     * baseUrl and apiKey are read from string resources once, when the class is first loaded, so
     * BaseApplication.getInstance() must already return the running application by then.
     */
    private static final String baseUrl = BaseApplication.getInstance().getString(R.string.base_api_url);
    private static final String apiKey = BaseApplication.getInstance().getString(R.string.api_key);
    /**
     * One shared builder holding only the apiKey parameter; prepareAPIRequest appends it to the
     * URL of every API request it prepares.
     */
    private static final HttpParamsBuilder apiKeyBuilder = new HttpParamsBuilder().set("apiKey", apiKey);

    /**
     * Returns null when no token has been stored, because null is the default passed to loadValue.
     */
    private static String getToken() {
        return ApplicationPreferencesStore.getInstance().loadValue(API_VALUE_TOKEN, null);
    }

    /**
     * Persists the token first, then calls every listener synchronously with the same value, so a
     * listener that reads isLoggedIn or createHeaders already sees the new token.
     */
    public static void setToken(String apiToken) {
        ApplicationPreferencesStore.getInstance().storeValue(API_VALUE_TOKEN, apiToken);
        for (TokenChangeListener listener : tokenChangeListeners) {
            listener.onTokenChange(apiToken);
        }
    }

    public static void addTokenChangeListener(TokenChangeListener listener) {
        tokenChangeListeners.add(listener);
    }

    public static void removeTokenChangeListener(TokenChangeListener listener) {
        tokenChangeListeners.remove(listener);
    }

    /**
     * Logged in means a non-null, non-empty token is stored; there is no check against the server.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getToken());
    }

    /**
     * TokenChangeListener fires when the token changes
     */
    public interface TokenChangeListener {
        void onTokenChange(String token);
    }

    /**
     * Adds the encoded parameters to a URL, choosing '?' or '&' by whether the URL already has a
     * query. For example, "/brochure/pages?apiKey=K" with id 5 becomes
     * "/brochure/pages?apiKey=K&id=5". The URL is left unchanged when the builder yields no
     * parameters.
     */
    private static String appendParams(String url, HttpParamsBuilder builder) {
        StringBuilder urlBuilder = new StringBuilder(url);
        String params = builder.build();
        if (!TextUtils.isEmpty(params)) {
            urlBuilder.append(url.indexOf('?') >= 0 ? '&' : '?');
            urlBuilder.append(params);
        }
        return urlBuilder.toString();
    }

    /**
     * Returns a new map on each call, so callers may add to it. It holds only Authorization, set
     * to the raw stored token with no scheme prefix, and is empty when no token is stored.
     */
    public static Map<String, String> createHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(getToken())) {
            headers.put("Authorization", getToken());
        }
        return headers;
    }

    /**
     * Called by every builder except createTrackingBugRequest, so tracking-bug URLs get neither
     * apiKey nor the auth headers. It changes only url and headers and never touches method or
     * entity, so builders may set those before or after calling it.
     */
    @Override
    protected void prepareAPIRequest(HttpRequest request) {
        // When no FCM token is stored, the default "" is used and the header below is still sent,
        // with that value.
        String fcmToken = ApplicationPreferencesStore.getInstance().loadValue("fcm_token", "");
        if (!TextUtils.isEmpty(fcmToken)) {
            // Drops the first and last character of the stored value before it is used as the
            // header value.
            fcmToken = fcmToken.substring(1, fcmToken.length() - 1);
        }
        // Appending happens on each call, so a request passed through here twice would carry
        // apiKey twice.
        request.url = appendParams(request.getUrl(), apiKeyBuilder);
        Map<String, String> headers = createHeaders();
        // Existing headers are kept, but the Authorization entry from createHeaders overwrites any
        // Authorization the request already had.
        if (request.headers == null) {
            request.headers = headers;
        } else {
            request.headers.putAll(headers);
        }

        request.headers.put("PushInstallationId", fcmToken);
    }

    private HttpClient client;

    /**
     * Lazily creates one client per ApiCalls instance. synchronized ensures that concurrent first
     * calls share one client. Timeouts are in milliseconds: a 10 s connect and a 60 s read.
     */
    @Override
    protected synchronized HttpClient getHttpClient() {
        if (client == null) {
            client = new HttpClient(BaseApplication.getInstance());
            client.setDefaultContentType("application/json;charset=UTF-8");
            client.setReadTimeout(60000);
            client.setConnectTimeout(10000);
        }
        return client;
    }

    /**
     * Radius-only variant: passing null retailer ids makes the params carry radius instead of a
     * retailer filter.
     */
    private HttpRequest createBranchesRequest(LatLng coordinates, float radius) {
        return createBranchesRequest(coordinates, radius, null);
    }

    /**
     * Query parameters go into the URL before prepareAPIRequest runs, so apiKey is appended after
     * them with '&'.
     */
    private HttpRequest createBranchesRequest(LatLng coordinates, float radius, int[] selectedRetailersIds) {
        HttpParamsBuilder params = createBranchesRequestParams(coordinates, radius, selectedRetailersIds);
        HttpRequest request = new HttpRequest(appendParams(baseUrl + "/pos", params));
        prepareAPIRequest(request);
        request.method = "GET";
        return request;
    }

    /**
     * Retailer ids and radius are exclusive: a non-null id array replaces radius entirely, even if
     * empty, in which case "retailers" is set to "".
     */
    private HttpParamsBuilder createBranchesRequestParams(LatLng coordinates, float radius, int[] selectedRetailersIds) {
        HttpParamsBuilder params = new HttpParamsBuilder()
                .set("longitude", String.valueOf(coordinates.longitude))
                .set("latitude", String.valueOf(coordinates.latitude));
        if (selectedRetailersIds != null) {
            params.set("retailers", formatRetailerIdsToParam(selectedRetailersIds));
        } else {
            params.set("radius", String.valueOf(radius));
        }
        return params;
    }

    public HttpTask getBranches(APIResultHandler<Branch[]> apiResultHandler, LatLng coordinates, float radius) {
        return doAPIGetCall(createBranchesRequest(coordinates, radius), null, Branch[].class, apiResultHandler);
    }

    /**
     * The 0f radius is never sent, because a non-null id array suppresses the radius parameter.
     */
    public HttpTask getBranches(APIResultHandler<Branch[]> apiResultHandler, LatLng coordinates, int[] selectedRetailersIds) {
        return doAPIGetCall(createBranchesRequest(coordinates, 0f, selectedRetailersIds), null, Branch[].class, apiResultHandler);
    }

    private HttpRequest getBranchInfo(final String branchId) {
        HttpRequest request = new HttpRequest(baseUrl + "/branch/" + branchId);
        prepareAPIRequest(request);
        request.method = "GET";
        return request;
    }

    public HttpTask getBranchInfo(APIResultHandler<FullBranch> apiResultHandler, String branchId) {
        return doAPIGetCall(getBranchInfo(branchId), null, FullBranch.class, apiResultHandler);
    }

    private HttpRequest getCoupons(final String posId) {
        HttpRequest request = new HttpRequest(baseUrl + "/coupons/" + posId);
        prepareAPIRequest(request);
        request.method = "GET";
        return request;
    }

    /**
     * Wraps the caller's handler so that a non-null BranchInfo gets
     * fillSyntheticCouponInfos(posId) before delivery. On failure the caller still receives the
     * result code and error, with a null body.
     */
    public HttpTask getCoupons(APIResultHandler<BranchInfo> apiResultHandler, final String posId) {
        return doAPIGetCall(getCoupons(posId), null, BranchInfo.class, new APIResultHandler<BranchInfo>() {
            @Override
            public void done(int resultCode, BranchInfo branchInfo, Throwable error) {
                if (branchInfo != null) {
                    branchInfo.fillSyntheticCouponInfos(posId);
                }
                apiResultHandler.done(resultCode, branchInfo, error);
            }
        });
    }

    private HttpRequest createRetailersRequest() {
        HttpRequest request = new HttpRequest(baseUrl + "/retailer");
        prepareAPIRequest(request);
        request.method = "GET";
        return request;
    }

    public HttpTask getRetailers(APIResultHandler<Retailer[]> apiResultHandler) {
        return doAPIGetCall(createRetailersRequest(), null, Retailer[].class, apiResultHandler);
    }

    private HttpRequest getFavorites() {
        HttpRequest request = new HttpRequest(baseUrl + "/favorites");
        prepareAPIRequest(request);
        request.method = "GET";
        return request;
    }

    /**
     * Post-processes the result before the caller sees it; a null array, or favorites without a
     * branch, pass through unchanged.
     */
    public HttpTask getFavorites(APIResultHandler<Favorite[]> favoritesAPIResultHandler) {
        return doAPIGetCall(getFavorites(), null, Favorite[].class, new APIResultHandler<Favorite[]>() {
            @Override
            public void done(int resultCode, Favorite[] favorites, Throwable error) {
                if (favorites != null) {
                    for (Favorite f : favorites) {
                        if (f.getBranch() != null) {
                            // copy the favorite's sort order onto its branch
                            f.getBranch().setSortOrder(f.getSortOrder());
                        }
                    }
                }
                favoritesAPIResultHandler.done(resultCode, favorites, error);
            }
        });
    }

    private HttpRequest setFavorite(String branchId, long sortOrder) {
        // sortOrder is embedded directly in the URL with '?', so prepareAPIRequest appends apiKey
        // after it with '&'.
        HttpRequest request = new HttpWriteRequest(baseUrl + "/favorites/" + branchId + "?sortOrder=" + sortOrder);
        prepareAPIRequest(request);
        request.method = "PUT";
        return request;
    }

    /**
     * The body is parsed as Void, so only the result code and error reach the handler.
     */
    public HttpTask setFavorite(APIResultHandler<Void> apiResultHandler, String branchId, long sortOrder) {
        return doAPIPutCall(setFavorite(branchId, sortOrder), null, Void.class, apiResultHandler);
    }

    /**
     * Plain HttpRequest rather than HttpWriteRequest, since a DELETE here carries no body.
     */
    private HttpRequest deleteFavorite(String branchId) {
        HttpRequest request = new HttpRequest(baseUrl + "/favorites/" + branchId);
        prepareAPIRequest(request);
        request.method = "DELETE";
        return request;
    }

    public HttpTask deleteFavorite(APIResultHandler<Void> apiResultHandler, String branchId) {
        return doAPIDeleteCall(deleteFavorite(branchId), null, Void.class, apiResultHandler);
    }

    private HttpRequest getHistory() {
        HttpRequest request = new HttpRequest(baseUrl + "/history");
        prepareAPIRequest(request);
        request.method = "GET";
        return request;
    }

    public HttpTask getHistory(APIResultHandler<History> historyAPIResultHandler) {
        return doAPIGetCall(getHistory(), null, History.class, historyAPIResultHandler);
    }

    private HttpRequest getBrochurePages(int brochureId) {
        HttpRequest request = new HttpRequest(baseUrl + "/brochure/pages");
        prepareAPIRequest(request);
        request.method = "GET";
        // apiKey has already been appended with '?', so the id follows with '&'; brochure 5 yields
        // ".../brochure/pages?apiKey=...&id=5".
        request.url = appendParams(request.getUrl(), new HttpParamsBuilder().set("id", String.valueOf(brochureId)));
        return request;
    }

    public HttpTask getBrochurePages(int brochureId, APIResultHandler<BrochurePage[]> apiResultHandler) {
        return doAPIGetCall(getBrochurePages(brochureId), null, BrochurePage[].class, apiResultHandler);
    }

    /**
     * Serializes the event to JSON as the PUT body; the caller picks the response type through
     * sendTrackingEvent.
     */
    private HttpRequest createTrackingEventRequest(TrackingEvent event) {
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/event");
        String json = JsonUtils.createFrom(event);
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(json).build();
        prepareAPIRequest(request);
        request.method = "PUT";
        return request;
    }

    public <T> HttpTask sendTrackingEvent(TrackingEvent event, Class<T> responseType, APIResultHandler<T> apiResultHandler) {
        return doAPIPutCall(createTrackingEventRequest(event), null, responseType, apiResultHandler);
    }

    /**
     * Calls an arbitrary tracking URL outside the API, so prepareAPIRequest is deliberately not
     * called. The request carries only a User-Agent header, and the placeholder is swapped for the
     * current epoch time in milliseconds so each call gets a distinct URL. The placeholder is
     * replaced each time it occurs, and a URL without it is used unchanged.
     */
    private HttpRequest createTrackingBugRequest(String trackingUrl) {
        String progTrackingUrl = trackingUrl.replace(trackingBugPlaceholder, String.valueOf(System.currentTimeMillis()));
        HttpRequest request = new HttpRequest(progTrackingUrl);
        request.method = "GET";

        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "melterel/" + versionName);
        request.headers = headers;
        return request;
    }

    public HttpTask callTrackingBug(String trackingUrl, APIResultHandler<Void> apiResultHandler) {
        return doAPIGetCall(createTrackingBugRequest(trackingUrl), null, Void.class, apiResultHandler);
    }

    /**
     * Public, so a caller can obtain the prepared upload request without sending it; the body is
     * the receipt data as plain JSON.
     */
    public HttpRequest createUploadReceiptRequest(ReceiptUploadData receiptUploadData) {
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/cashback/upload-receipt");
        String json = JsonUtils.createFrom(receiptUploadData);
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(json).build();
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }

    public HttpTask uploadReceipt(ReceiptUploadData receiptUploadData, APIResultHandler<Void> apiResultHandler) {
        return doAPIPostCall(createUploadReceiptRequest(receiptUploadData), null, Void.class, apiResultHandler);
    }

    private HttpRequest getUserData() {
        HttpRequest request = new HttpRequest(baseUrl + "/user-data");
        prepareAPIRequest(request);
        request.method = "GET";
        return request;
    }

    /**
     * Shared by the payment-information update and the payout, which differ only in target URL.
     * trim() is applied to the data before it is serialized into the POST body.
     */
    private HttpRequest createPaymentRequest(PaymentInformation paymentInformation, String url) {
        HttpWriteRequest request = new HttpWriteRequest(url);
        PaymentInformation trimmedPaymentInfos = paymentInformation.trim();
        prepareAPIRequest(request);
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(JsonUtils.createFrom(trimmedPaymentInfos))
                .build();
        request.method = "POST";
        return request;
    }

    public HttpTask sendUpdatePaymentInfoRequest(PaymentInformation paymentInformation, APIResultHandler<Void> apiResultHandler) {
        HttpRequest request = createPaymentRequest(paymentInformation, baseUrl + "/cashback/payment-information");
        return doAPIPostCall(request, null, Void.class, apiResultHandler);
    }

    public HttpTask sendPayoutRequest(PaymentInformation paymentInformation, APIResultHandler<Void> apiResultHandler) {
        HttpRequest request = createPaymentRequest(paymentInformation, baseUrl + "/cashback/payout");
        return doAPIPostCall(request, null, Void.class, apiResultHandler);
    }

    /**
     * Same URL as sendUpdatePaymentInfoRequest; GET reads the stored data while POST replaces it.
     */
    public HttpTask getPaymentInformation(APIResultHandler<PaymentInformation> apiResultHandler) {
        HttpRequest request = new HttpRequest(baseUrl + "/cashback/payment-information");
        prepareAPIRequest(request);
        request.method = "GET";
        return doAPIGetCall(request, null, PaymentInformation.class, apiResultHandler);
    }

    public HttpTask getReceiptHistory(APIResultHandler<ReceiptsData> apiResultHandler) {
        HttpRequest request = new HttpRequest(baseUrl + "/cashback/receipts");
        prepareAPIRequest(request);
        request.method = "GET";
        return doAPIGetCall(request, null, ReceiptsData.class, apiResultHandler);
    }

    public HttpTask getPayouts(APIResultHandler<Transaction[]> apiResultHandler) {
        HttpRequest request = new HttpRequest(baseUrl + "/cashback/payouts");
        prepareAPIRequest(request);
        request.method = "GET";
        return doAPIGetCall(request, null, Transaction[].class, apiResultHandler);
    }

    /**
     * The response is parsed as an array of Consent, while setMarketingConsent posts a single
     * MarketingConsent object.
     */
    public HttpTask getMarketingConsent(APIResultHandler<Consent[]> apiResultHandler) {
        HttpRequest request = new HttpRequest(baseUrl + "/marketing-consent");
        prepareAPIRequest(request);
        request.method = "GET";
        return doAPIGetCall(request, null, Consent[].class, apiResultHandler);
    }

    public HttpTask setMarketingConsent(MarketingConsent marketingConsent, APIResultHandler<Void> apiResultHandler) {
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/marketing-consent");
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(JsonUtils.createFrom(marketingConsent))
                .build();
        prepareAPIRequest(request);
        request.method = "POST";
        return doAPIPostCall(request, null, Void.class, apiResultHandler);
    }

    public HttpTask getUserData(APIResultHandler<UserData> apiResultHandler) {
        return doAPIGetCall(getUserData(), null, UserData.class, apiResultHandler);
    }

    /**
     * The registration JSON is UTF-8 encoded and then Base64 encoded with NO_WRAP, so the body is
     * one unbroken Base64 line. The content type still says JSON.
     */
    private HttpRequest register(RegistrationData registrationData) {
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/register");
        String serializedRegistrationData = JsonUtils.createFrom(registrationData);
        String encodedRegistrationData = Base64.encodeToString(serializedRegistrationData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(encodedRegistrationData).build();
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }

    public HttpTask register(RegistrationData registrationData, APIResultHandler<Void> apiResultHandler) {
        return doAPIPostCall(register(registrationData), null, Void.class, apiResultHandler);
    }

    /**
     * Same encoding as register: the LoginData JSON is sent as a single-line Base64 string. The
     * password therefore travels in the body, not in the URL or headers.
     */
    private HttpRequest login(String email, String password) {
        LoginData userLoginData = new LoginData(email, password);
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/login");
        String userLoginDataSerialized = JsonUtils.createFrom(userLoginData);
        String encodedUserLoginDataSerialized = Base64.encodeToString(userLoginDataSerialized.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(encodedUserLoginDataSerialized).build();
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }

    /**
     * Returns void, so the HttpTask from doAPIPostCall is not handed back and the caller cannot
     * hold on to it. Storing the received token is left to the handler.
     */
    public void login(String email, String password, APIResultHandler<LoginResponse> apiResultHandler) {
        doAPIPostCall(login(email, password), null, LoginResponse.class, apiResultHandler);
    }

    /**
     * Public builder; the public overload below sends it and parses the reply into
     * AcceptanceModel.
     */
    public HttpRequest getAcceptance() {
        HttpRequest request = new HttpRequest(baseUrl + "/user/acceptance");
        prepareAPIRequest(request);
        request.method = "GET";
        return request;
    }

    public HttpTask getAcceptance(APIResultHandler<AcceptanceModel> apiResultHandler) {
        return doAPIGetCall(getAcceptance(), null, AcceptanceModel.class, apiResultHandler);
    }

    /**
     * Posts a freshly constructed AcceptanceModelPost; the body that is sent is the plain JSON
     * string, not a Base64 form.
     */
    private HttpRequest setAcceptance() {
        AcceptanceModelPost acceptanceModelPost = new AcceptanceModelPost();
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/user/acceptance");
        String acceptanceModelSerialized = JsonUtils.createFrom(acceptanceModelPost);
        Base64.encodeToString(acceptanceModelSerialized.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(acceptanceModelSerialized).build();
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }

    /**
     * The response body is delivered as a raw String rather than a parsed model.
     */
    public HttpTask setAcceptance(APIResultHandler<String> apiResultHandler) {
        return doAPIPostCall(setAcceptance(), null, String.class, apiResultHandler);
    }

    /**
     * Joins ids with commas: {3, 7, 12} builds "3,7,12," and the trailing comma is then removed to
     * give "3,7,12". An empty array gives "".
     */
    private String formatRetailerIdsToParam(int[] retailerIds) {
        StringBuilder builder = new StringBuilder();
        for (int retailerId : retailerIds) {
            builder.append(retailerId);
            builder.append(",");
        }
        // drop the trailing comma
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * The email is wrapped in ResetRequest, serialized, and Base64-encoded like login and
     * register.
     */
    private HttpRequest resetPassword(String email) {
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/reset-password");
        ResetRequest resetRequest = new ResetRequest(email);

        String requestDataSerialized = JsonUtils.createFrom(resetRequest);
        String encodedRequestDataSerialized = Base64.encodeToString(requestDataSerialized.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(encodedRequestDataSerialized).build();
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }

    public HttpTask resetPassword(String email, APIResultHandler<Void> apiResultHandler) {
        return doAPIPostCall(resetPassword(email), null, Void.class, apiResultHandler);
    }

    /**
     * Turns a confirmation link into a POST to /confirm, or returns null when the link does not
     * match. Two shapes are accepted. Path "/app" with a non-empty query forwards the query as is,
     * so "/app?u=1&a=2" becomes "/confirm?u=1&a=2". Path "/app/activate/42/abc" becomes
     * "/confirm?u=42&a=abc". Anything else returns null.
     */
    private HttpRequest completeRegistration(String link) {
        Uri uri = Uri.parse(link);
        List<String> pathSegments = uri.getPathSegments();

        if (!pathSegments.isEmpty()) {
            if ("app".equals(pathSegments.get(0))) {
                String queryString = uri.getQuery();
                HttpRequest request;
                // A query is forwarded only when "app" is the sole path segment; extra segments
                // fall through to the activate check.
                if (!TextUtils.isEmpty(queryString) && 1 == pathSegments.size()) {
                    request = new HttpWriteRequest(baseUrl + "/confirm?" + queryString);
                } else if (4 == pathSegments.size() && "activate".equals(pathSegments.get(1))) {
                    // Path segments are inserted into the URL as Uri returned them, without
                    // further encoding.
                    String userId = pathSegments.get(2);
                    String activation = pathSegments.get(3);
                    request = new HttpWriteRequest(baseUrl + "/confirm?u=" + userId + "&a=" + activation);
                } else {
                    return null;
                }
                // Reached only by the two accepted shapes. The URL already contains '?', so apiKey
                // is appended with '&'.
                prepareAPIRequest(request);
                request.method = "POST";
                return request;
            }
        }

        return null;
    }

    /**
     * Returns null, and the handler is never called, when the link is not recognized; callers must
     * check for null.
     */
    public HttpTask completeRegistration(String url, APIResultHandler<LoginResponse> apiResultHandler) {
        HttpRequest request = completeRegistration(url);
        if (request != null) {
            return doAPIPostCall(request, null, LoginResponse.class, apiResultHandler);
        }
        return null;
    }

    /**
     * Request body for resetPassword; JsonUtils serializes its single email field.
     */
    private static class ResetRequest {
        private String email;

        ResetRequest(String email) {
            this.email = email;
        }
    }

    /**
     * Request body for enableTracking, carrying only the enabled flag.
     */
    private static class TrackingRequest {
        final boolean enabled;

        TrackingRequest(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * The flag is sent as plain JSON, with no Base64 step.
     */
    private HttpRequest enableTracking(boolean checked) {
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/tracking");

        String checkedSerialized = JsonUtils.createFrom(new TrackingRequest(checked));
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(checkedSerialized).build();
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }

    public HttpTask enableTracking(boolean checked, APIResultHandler<Void> apiResultHandler) {
        return doAPIPostCall(enableTracking(checked), null, Void.class, apiResultHandler);
    }

    private HttpRequest getStartPage() {
        HttpRequest request = new HttpRequest(baseUrl + "/start/content");
        prepareAPIRequest(request);
        request.method = "GET";
        return request;
    }

    public HttpTask getStartPage(APIResultHandler<StartPage> apiResultHandler) {
        return doAPIGetCall(getStartPage(), null, StartPage.class, apiResultHandler);
    }

    /**
     * Public builder; the body is the model serialized straight to JSON.
     */
    public HttpRequest sendContactForm(CashbackContactModel model) {
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/cashback/support-request");
        String jsonData = JsonUtils.createFrom(model);

        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(jsonData).build();
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }

    public HttpTask sendContactForm(CashbackContactModel model, APIResultHandler<Void> apiResultHandler) {
        return doAPIPostCall(sendContactForm(model), null, Void.class, apiResultHandler);
    }

    public HttpTask trackDealClick(String rrNumber, APIResultHandler<Void> apiResultHandler) {
        return doAPIPostCall(trackDealClick(rrNumber), null, Void.class, apiResultHandler);
    }

    /**
     * The body is the JSON serialization of the bare string itself, with no enclosing object.
     */
    public HttpRequest trackDealClick(String rrNumber) {
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/cashback/track-deal-click");
        String rrNumberSer = JsonUtils.createFrom(rrNumber);
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(rrNumberSer).build();
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }

    public HttpTask ChangePassword(String passwd, APIResultHandler<Void> apiResultHandler) {
        return doAPIPostCall(ChangePassword(passwd), null, Void.class, apiResultHandler);
    }

    /**
     * Puts the password into a one-entry map keyed "password", serializes it to JSON, then
     * Base64-encodes it (NO_WRAP) like the other credential requests.
     */
    public HttpRequest ChangePassword(String passwd) {
        HashMap<String,String> requestData = new HashMap<String, String>();
        requestData.put("password", passwd);

        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/change-password");

        String requestDataSerialized = JsonUtils.createFrom(requestData);
        String encodedRequestDataSerialized = Base64.encodeToString(requestDataSerialized.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(encodedRequestDataSerialized).build();
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }

    public HttpTask deleteAccount(APIResultHandler<Void> apiResultHandler) {
        return doAPIPostCall(deleteAccount(), null, Void.class, apiResultHandler);
    }

    /**
     * POST without an entity; the account to delete is identified only by the Authorization header
     * added in prepareAPIRequest.
     */
    public HttpRequest deleteAccount() {
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/delete-account");
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }

    public HttpTask updateBirthDate(String date, APIResultHandler<Void> apiResultHandler) {
        return doAPIPostCall(updateBirthDate(date), null, Void.class, apiResultHandler);
    }

    /**
     * Sends only "bdate" to /change-user-data, Base64-encoded in the same way as ChangePassword.
     * The date string is passed through without any format check.
     */
    public HttpRequest updateBirthDate(String date) {
        HashMap<String,String> requestData = new HashMap<String, String>();
        requestData.put("bdate", date);

        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/change-user-data");

        String requestDataSerialized = JsonUtils.createFrom(requestData);
        String encodedRequestDataSerialized = Base64.encodeToString(requestDataSerialized.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(encodedRequestDataSerialized).build();
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }


    public HttpTask isValidIban(String iban, APIResultHandler<BankDataModel> apiResultHandler) {
        return doAPIGetCall(isValidIban(iban), null, BankDataModel.class, apiResultHandler);
    }

    public HttpRequest isValidIban(String iban) {
        // String.valueOf turns a null iban into the text "null" instead of failing. The reply is
        // parsed into BankDataModel.
        HttpParamsBuilder params = new HttpParamsBuilder().set("iban", String.valueOf(iban));
        HttpRequest request = new HttpRequest(appendParams(baseUrl + "/cashback/bic", params));
        prepareAPIRequest(request);
        request.method = "GET";
        return request;
    }


    /**
     * Unlike most posts here, the response body is parsed into a SuccessMessageModel for the
     * handler.
     */
    public HttpTask sendHelpForm(HelpFormModel helpFormModel, APIResultHandler<SuccessMessageModel>  apiResultHandler) {
        return doAPIPostCall(sendHelpForm(helpFormModel), null, SuccessMessageModel.class, apiResultHandler);
    }

    /**
     * The help form is sent as plain JSON to /support/create-request, with the same API key and
     * headers as any other request.
     */
    public HttpRequest sendHelpForm(HelpFormModel helpFormModel) {
        HttpWriteRequest request = new HttpWriteRequest(baseUrl + "/support/create-request");
        String jsonData = JsonUtils.createFrom(helpFormModel);

        request.entity = new HttpEntityBuilder()
                .setContentType("application/json;charset=UTF-8")
                .setContent(jsonData).build();
        prepareAPIRequest(request);
        request.method = "POST";
        return request;
    }


}
