/*
 * Holds brochure metadata with optional validity dates. getValidityString fills both dates, as
 * day.month.year, into a string resource and returns an empty string when either date is missing.
 */
package de.melterel.android.model;

import android.content.Context;

import de.elvivio.model.Defaulter;
import de.melterel.android.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Brochure implements Serializable {
    private int id;
    private int retailerId;
    private String[] trackingBugs;
    private String logoUrl;
    private Date validFrom;
    private Date validTo;

    public int getId() {
        return id;
    }

    public int getRetailerId() {
        return retailerId;
    }

    public String getLogoUrl() {
        return Defaulter.get(logoUrl);
    }

    public List<String> getTrackingBugs() {
        return Defaulter.get(trackingBugs);
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public String getValidityString(Context context) {
        // The fixed dd.MM.yyyy pattern keeps the digit order the same in every default locale.
        return getValidFrom() == null || getValidTo() == null ? "" : context.getString(R.string.brochure_valid_between, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(getValidFrom()), new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(getValidTo()));
    }
}
