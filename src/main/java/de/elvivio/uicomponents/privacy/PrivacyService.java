package de.elvivio.uicomponents.privacy;

import de.elvivio.app.ApplicationPreferencesStore;

/** A tracking service the user can switch off; on until then. The choice is persisted. */
public class PrivacyService {

    public interface PrivacyServiceListener {
        void onEnabledChanged(boolean newValue);
    }

    private final String key;
    private PrivacyServiceListener listener;

    public PrivacyService(String key) {
        this.key = "PrivacyService_" + key;
    }

    public boolean isEnabled() {
        return ApplicationPreferencesStore.getInstance().loadValue(key, true);
    }

    /** The listener hears of changes only. */
    public void setEnabled(boolean enabled) {
        if (enabled != isEnabled()) {
            ApplicationPreferencesStore.getInstance().storeValue(key, enabled);
            if (listener != null) {
                listener.onEnabledChanged(enabled);
            }
        }
    }

    public void setListener(PrivacyServiceListener listener) {
        this.listener = listener;
    }
}
