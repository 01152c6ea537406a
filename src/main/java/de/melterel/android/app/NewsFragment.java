/*
 * Tab that shows the news site in a WebView and sends the request headers from ApiCalls with every
 * load. The page is loaded again when the fragment resumes, when the tab becomes visible again and
 * when the token changes. Each reload uses the current page's original URL, or the configured news
 * URL before anything has loaded. The inner WebViewClient sends link clicks to external apps. It
 * also moves the loading component between its loading, error and success states and switches the
 * toolbar between the logo and a page title with a back arrow.
 */
package de.melterel.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.elvivio.app.ActivityHelper;
import de.elvivio.app.BaseFragment;
import de.elvivio.uicomponents.loading.LoadingComponent;
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent;
import de.elvivio.uicomponents.loading.state.behaviour.RefreshLayoutStateBehaviour;
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.components.LocationAwareChromeClient;

import java.util.Map;

public class NewsFragment extends BaseFragment implements ApiCalls.TokenChangeListener {

    private SwipeRefreshLayout swipe;
    private WebView webView;
    private Toolbar toolbar;
    private LoadingComponent mLoading;

    public static NewsFragment createInstance() {
        return new NewsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) { // reloading the news when switching back to the tab
            reloadOriginalUrl();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here and removing the listener in onDetach keeps token callbacks limited to
        // the time the fragment is attached.
        ApiCalls.addTokenChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ApiCalls.removeTokenChangeListener(this);
    }

    @Override
    public boolean onBackPressed() {
        // Back first steps through the WebView history and only falls through to the base handling
        // when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);

        // The toolbar navigation button follows the same rule, but it finishes the activity
        // instead of delegating.
        toolbar.setNavigationOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                ActivityHelper.finish(getActivity());
            }
        });

        webView = view.findViewById(R.id.webview);
        initWebViewSettings(webView);

        webView.setWebViewClient(new Client());

        webView.setWebChromeClient(new LocationAwareChromeClient(this));

        swipe = view.findViewById(R.id.swipe_refresh);
        swipe.setOnRefreshListener(() -> webView.reload());
        swipe.setEnabled(true);

        // Loading state shows in the swipe indicator, the error state in the error view and the
        // success state in the WebView.
        mLoading = new StatefulLoadingComponent();
        mLoading.setLoadingBehaviour(new RefreshLayoutStateBehaviour(swipe));
        mLoading.setErrorBehaviour(new ViewStateBehaviour(view.findViewById(R.id.error)));
        mLoading.setSuccessBehaviour(new ViewStateBehaviour(webView));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads, so the page always carries the current headers.
        reloadOriginalUrl();
    }

    private void initWebViewSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
    }

    private void loadUrl(String url) {
        // Headers passed here only go with this top-level request; they are not added to the
        // page's own later requests.
        Map<String, String> headerFields = ApiCalls.createHeaders();
        webView.loadUrl(url, headerFields);
    }

    private void reloadOriginalUrl() {
        // getOriginalUrl is null until something has loaded, so the first call loads the news URL
        // from resources and later calls reload the current page.
        String originalUrl = webView.getOriginalUrl();
        if (originalUrl != null) {
            loadUrl(originalUrl);
        } else {
            loadUrl(getString(R.string.news_web_url));
        }
    }

    @Override
    public void onTokenChange(String token) {
        reloadOriginalUrl();
    }

    private class Client extends WebViewClient {

        private boolean errorReceived;

        /**
         * Returning true stops the WebView from loading any link clicked inside the page; the link
         * opens through an ACTION_VIEW intent or is dropped quietly if the context is gone or no
         * app takes it. Direct loadUrl calls do not pass through here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Context context = getContext();
            if (context != null) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignore) {
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The flag is reset for each page so an error from an earlier page does not carry
            // over.
            errorReceived = false;
            mLoading.showLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Pull-to-refresh stays on only after a failed load, so it works as a retry and is
            // otherwise switched off.
            swipe.setEnabled(errorReceived); // only enabled when error returned

            if (!errorReceived) {
                View logo = toolbar.findViewById(R.id.logo);
                TextView title = toolbar.findViewById(R.id.title);

                // With history and a non-empty title, the title and back arrow show; with an empty
                // title, the logo shows next to the arrow; without history, only the logo shows.
                if (view.canGoBack()) {
                    String titleString = view.getTitle();
                    toolbar.setNavigationIcon(R.drawable.ic_navbar_back);
                    title.setText(titleString);
                    title.setVisibility(TextUtils.isEmpty(titleString) ? View.GONE : View.VISIBLE);
                    logo.setVisibility(TextUtils.isEmpty(titleString) ? View.VISIBLE : View.GONE);
                } else {
                    toolbar.setNavigationIcon(null);
                    title.setVisibility(View.GONE);
                    logo.setVisibility(View.VISIBLE);
                }

                mLoading.showSuccess();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Setting the flag makes onPageFinished skip the success state and the toolbar update.
            errorReceived = true;
            mLoading.showError(null);
        }
    }
}
