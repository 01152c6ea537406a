/*
 * createInstance puts the URL, offline URL and title into arguments; onViewCreated reads them
 * back, titles the toolbar and loads the URL. When the URL is null, the offline URL is loaded
 * directly. A web view client switches to the offline URL when the main page fails, unless the
 * failing page already is that offline URL. getUrlForRawFile supplies such an offline URL for a
 * page bundled as a raw resource.
 */
package de.melterel.android.app.components;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RawRes;
import androidx.appcompat.widget.Toolbar;

import de.melterel.android.R;

/**
 * Shows a web page under a title. The web view's HTTP cache serves pages seen before; when the page
 * cannot be loaded, the copy bundled with the app is shown instead. Java, so that subclasses can
 * hide the static createInstance.
 */
public class CachingWebViewDialogFragment extends FullScreenDialogFragment {
    private static final String ARG_URL = "ARG_URL";
    private static final String ARG_OFFLINE_URL = "ARG_OFFLINE_URL";
    private static final String ARG_TITLE = "ARG_TITLE";

    /**
     * The keys are private, so a subclass builds its own instance's arguments through this bundle.
     */
    public static Bundle createArguments(String url, String offlineUrl, String title) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_OFFLINE_URL, offlineUrl);
        args.putString(ARG_TITLE, title);
        return args;
    }

    public static CachingWebViewDialogFragment createInstance(String url, String offlineUrl, String title) {
        CachingWebViewDialogFragment fragment = new CachingWebViewDialogFragment();
        fragment.setArguments(createArguments(url, offlineUrl, title));
        return fragment;
    }

    /**
     * A URL the web view can load for a raw resource, e.g. file:///android_res/raw/datenschutz.html.
     */
    public static String getUrlForRawFile(Context context, @RawRes int rawRes) {
        // A null context gives a null offline URL, and onReceivedError then skips its fallback.
        if (context == null) {
            return null;
        }
        TypedValue value = new TypedValue();
        context.getResources().getValue(rawRes, value, true);
        return "file:///android_" + value.string;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_caching_web_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        String url = args.getString(ARG_URL);
        String offlineUrl = args.getString(ARG_OFFLINE_URL);
        ((Toolbar) view.findViewById(R.id.toolbar)).setTitle(args.getString(ARG_TITLE));
        WebView webView = view.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors count, so a failed image or script leaves the page alone.
                // The equality check stops a loop in which a failing offline page would be loaded
                // again and fail again.
                if (request.isForMainFrame() && offlineUrl != null && !offlineUrl.equals(request.getUrl().toString())) {
                    webView.loadUrl(offlineUrl);
                }
            }
        });
        webView.loadUrl(url != null ? url : offlineUrl);
    }
}
