package de.elvivio.uicomponents.privacy;

/** A privacy service with the title its switch shows. */
public class PrivacyServiceDescription {

    private final PrivacyService service;
    private final String title;

    public PrivacyServiceDescription(PrivacyService service, String title) {
        this.service = service;
        this.title = title;
    }

    PrivacyService getService() {
        return service;
    }

    String getTitle() {
        return title;
    }
}
