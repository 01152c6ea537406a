/*
 * Adds one switch row per service description. Each switch starts from the service's stored state
 * and writes every change straight back, so the OK button only dismisses. The privacy and imprint
 * links each open their URL in an ImprintDialog shown on top. A link whose URL is null is hidden.
 * The public constructor passes no imprint URL, so there the imprint link is always hidden.
 */
package de.elvivio.uicomponents.privacy;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Switch;

import de.melterel.android.R;

/** One switch per privacy service, applied at once, and links to the privacy policy (and imprint). */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context, PrivacyServiceDescription[] services, String privacyUrl) {
        this(context, services, privacyUrl, null);
    }

    /**
     * Package-private full form, used by the consent flow to include the imprint link.
     */
    PrivacyDialog(Context context, PrivacyServiceDescription[] services, String privacyUrl, String imprintUrl) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.elvivio_privacy_dialog);
        ViewGroup list = findViewById(R.id.elvivio_privacy_services);
        for (PrivacyServiceDescription description : services) {
            Switch toggle = new Switch(context);
            toggle.setText(description.getTitle());
            // Set before the listener is attached, so the initial state is not written back as a
            // change.
            toggle.setChecked(description.getService().isEnabled());
            // PrivacyService.setEnabled ignores a value equal to the stored one, so only real
            // changes reach its listener.
            toggle.setOnCheckedChangeListener((view, checked) -> description.getService().setEnabled(checked));
            list.addView(toggle);
        }
        link(R.id.elvivio_privacy_link, privacyUrl);
        link(R.id.elvivio_imprint_link, imprintUrl);
        findViewById(R.id.elvivio_privacy_ok).setOnClickListener(v -> dismiss());
    }

    private void link(int id, String url) {
        View view = findViewById(id);
        if (url == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setOnClickListener(v -> new ImprintDialog(getContext(), url).show());
        }
    }
}
