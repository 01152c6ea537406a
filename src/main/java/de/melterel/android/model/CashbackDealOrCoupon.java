/*
 * Read-only display data for a cashback deal or coupon, with every field read through Defaulter.
 */
package de.melterel.android.model;

import de.elvivio.model.Defaulter;

import java.io.Serializable;
import java.util.Date;

public class CashbackDealOrCoupon implements Serializable {
    private String saveAmount;
    private String imgUrl;
    private String title;
    private Date validUntil;
    private String redeemButtonText;

    public String getImgUrl() {
        return Defaulter.get(imgUrl);
    }

    public String getSaveAmount() {
        return Defaulter.get(saveAmount);
    }

    public String getTitle() {
        return Defaulter.get(title);
    }

    public Date getValidUntil() {
        // A missing validUntil is replaced by a new Date taken at call time, so it differs on
        // every call.
        return Defaulter.get(validUntil, new Date());
    }

    public String getRedeemButtonText() {
        return Defaulter.get(redeemButtonText);
    }
}
