/*
 * Shows a title-less dialog whose only content is a WebView loading the given URL, stretched to
 * fill its parent each time it starts.
 */
package de.elvivio.uicomponents.privacy;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows a web page, such as the imprint, in a full-size dialog. */
public class ImprintDialog extends Dialog {

    public ImprintDialog(Context context, String url) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(context);
        // With a plain WebViewClient set, followed links load inside this WebView instead of
        // leaving the app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        setContentView(webView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, after super.onStart, so each showing is sized to match its parent.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
