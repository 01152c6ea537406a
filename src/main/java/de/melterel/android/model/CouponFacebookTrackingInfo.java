/*
 * Snapshots a coupon's tracking fields at construction and packs them into a Bundle for a Facebook
 * event; BranchInfo.Coupon.setActivationCount creates one before changing the count.
 */
package de.melterel.android.model;

import android.os.Bundle;

public class CouponFacebookTrackingInfo {

    private final int anzahl;
    private final String coupon_uuid;
    private final String brand;
    private final int facevalue;

    public CouponFacebookTrackingInfo(BranchInfo.Coupon coupon) {
        // A coupon never activated, count 0, is still reported with 1.
        this.anzahl = Math.max(1, coupon.getActivationCount());
        this.coupon_uuid = coupon.getCouponUUID();
        this.brand = coupon.getBrand();
        this.facevalue = coupon.getFacevalue();
    }

    public Bundle createParams() {
        Bundle bundle = new Bundle();
        bundle.putInt("anzahl", anzahl);
        bundle.putString("coupon_uuid", coupon_uuid);
        bundle.putString("brand", brand);
        bundle.putInt("facevalue", facevalue);
        return bundle;
    }
}
