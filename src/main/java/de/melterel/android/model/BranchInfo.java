/*
 * Holds one branch's redemption settings and coupon list, built either from a full branch record
 * or from a Store plus a coupon list. fillSyntheticCouponInfos must run before activation counts
 * are used. It sets the branchId that forms each coupon's activation key and the originalIndex
 * that orders coupons with equal counts. Activation counts live in a shared event engine, and each
 * change is reported to Facebook and Firebase tracking.
 */
package de.melterel.android.model;

import android.text.TextUtils;

import de.elvivio.app.BaseApplication;
import de.elvivio.events.EventEngine;
import de.elvivio.model.Defaulter;
import de.melterel.android.R;
import de.melterel.android.app.start.Store;
import de.melterel.android.tracking.FacebookTracking;
import de.melterel.android.tracking.FirebaseTracking;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class BranchInfo implements Serializable {
    /**
     * Codes compared against redemptionType; isTanBranch and isSingleCoupon rely on their numeric
     * order.
     */
    public static final int QRCODE = 0;
    public static final int TAN = 1;
    public static final int EAN13 = 2;
    public static final int AZTEC = 3;
    public static final int CODE128 = 4;
    public static final int QRCODE_SINGLE = 5;
    public static final int DATA_MATRIX = 6;

    private int redemptionType;
    private Float zoom;
    private String tan;
    private String hint;
    private Coupon[] coupons;

    public int getRedemptionType() {
        return redemptionType;
    }

    /**
     * zoom is a percentage, so 150 gives a scale of 1.5. A missing zoom is given 100 as the
     * fallback, for 1.0.
     */
    public float getBarcodeScale() {
        return Defaulter.get(zoom, 100f) / 100f;
    }

    public boolean isTanBranch() {
        return getRedemptionType() == BranchInfo.TAN;
    }

    /**
     * True for every type above TAN, that is EAN13 through DATA_MATRIX (2 to 6); QRCODE gives
     * false.
     */
    public boolean isSingleCoupon() {
        return getRedemptionType() > BranchInfo.TAN;
    }

    public String getTan() {
        return  Defaulter.get(tan);
    }

    public String getHint() {
        return Defaulter.get(hint);
    }

    public List<Coupon> getCoupons() {
        return Defaulter.get(coupons);
    }

    public static class Coupon implements Serializable, Comparable<Coupon> {
        public enum DisplayType {
            COMPACT,
            LARGE
        }
        private String[] gcns;
        private String couponcode;
        private String uuid;
        private int facevalue;
        private String facevalueType;
        private String facevalueText;
        private String name;
        private String brand;
        private String brandImage;
        private String productImage;
        private String couponImage;
        private String headerImage;
        private Date endDate;
        private String condition;
        private String disclaimer;
        private int maxActivations;
        private String landscapeImage;
        private RebatableInfo[] rebatableItems;

        /**
         * These two fields are not part of the server data; fillSyntheticCouponInfos sets them,
         * and originalIndex holds the coupon's position in the branch list.
         */
        private String branchId;
        private int originalIndex;

        public String getBrand() {
            return Defaulter.get(brand);
        }

        public int getMaxActivations() {
            return maxActivations;
        }

        /**
         * A coupon with an empty or missing couponImage is laid out compact, otherwise large.
         */
        public DisplayType getDisplayType() {
            return TextUtils.isEmpty(couponImage) ? DisplayType.COMPACT : DisplayType.LARGE;
        }

        public String getCouponCode() {
            return Defaulter.get(couponcode);
        }

        public String getCouponUUID() {
            return Defaulter.get(uuid);
        }

        public int getFacevalue() {
            return facevalue;
        }

        public List<String> getGcns() {
            return Defaulter.get(gcns);
        }

        public String getName() {
            return Defaulter.get(name);
        }

        public String getCondition() {
            return Defaulter.get(condition);
        }

        public String getDisclaimer() {
            return Defaulter.get(disclaimer);
        }

        public String getFacevalueType() {
            return Defaulter.get(facevalueType);
        }

        public String getFacevalueText() {
            return Defaulter.get(facevalueText);
        }

        public Date getEndDate() {
            return endDate;
        }

        public String getBrandImage() {
            return Defaulter.get(brandImage);
        }

        public String getProductImage() {
            return Defaulter.get(productImage);
        }

        public String getCouponImage() {
            return Defaulter.get(couponImage);
        }

        public String getLandscapeImage() {
            return Defaulter.get(landscapeImage);
        }

        public String getHeaderImage() {
            return Defaulter.get(headerImage);
        }

        public List<RebatableInfo> getRebatableItems() {
            return Defaulter.get(rebatableItems);
        }

        /**
         * Shared by all coupons, so activation state is kept per key rather than per Coupon
         * object.
         */
        private static final EventEngine engine = new EventEngine(BaseApplication.getInstance(), "Activated_Coupons");

        /**
         * The key combines branch and coupon code, so the same code at two branches is counted
         * separately; branchId must be set first.
         */
        private String getCouponUniqueKey() {
            return branchId + "/" + getCouponCode();
        }

        public int getActivationCount() {
            return engine.getEventState(getCouponUniqueKey()).count();
        }

        /**
         * The tracking info is built before the reset, so its count reflects the previous
         * activations, with a minimum of 1. The key is then reset and fired with newCount, which
         * getActivationCount reads back through count().
         */
        public void setActivationCount(int newCount) {
            CouponFacebookTrackingInfo info = new CouponFacebookTrackingInfo(this);
            FacebookTracking.getInstance().logEvent("coupon_add", info.createParams());
            FirebaseTracking.getInstance().trackEvent(R.string.tracking_event_coupon_activated, null);
            engine.resetEvent(getCouponUniqueKey());
            engine.fireEvent(getCouponUniqueKey(), newCount);
        }

        /**
         * Counts whole days from today's midnight to endDate, dropping partial days. An end date
         * today at 18:00 gives 0, tomorrow at 12:00 gives 1, and a null endDate gives 0.
         */
        public static long getDaysFromToday(Date endDate) {
            long remainingDays = 0;

            if (endDate != null) {
                Calendar date = Calendar.getInstance();
                date.setTime(endDate);
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);

                long diff = date.getTimeInMillis() - today.getTimeInMillis();

                remainingDays = TimeUnit.MILLISECONDS.toDays(diff);
            }

            return remainingDays;
        }

        /**
         * A count below 0 yields the expired text and 0 the only-today text; otherwise the text
         * shows diff + 1 days, so an end date tomorrow shows 2. A null end date counts as 0.
         */
        public String getDateText() {
            long now = 0;

            long diff = Coupon.getDaysFromToday(getEndDate());
            String message;

            if (diff < now) {
                message = "Nicht mehr gültig";
            } else if (diff == now) {
                message = "Nur noch heute gültig";
            } else {
                message = String.format(Locale.getDefault(), "Noch %1$d Tage gültig", diff + 1);
            }

            return message;
        }

        /**
         * Puts the most activated coupons first, then follows original list order, then name;
         * counts 3 and 1 put the 3 first regardless of index.
         */
        @Override
        public int compareTo(Coupon other) {
            int retVal = other.getActivationCount() - this.getActivationCount();
            if (retVal == 0) {
                retVal = this.originalIndex - other.originalIndex;
            }
            if (retVal == 0) {
                retVal = this.getName().compareTo(other.getName());
            }
            return retVal;
        }
    }

    public static class RebatableInfo implements Serializable {
        private long gtin;
        private String name;

        public long getGtin() {
            return gtin;
        }

        public String getName() {
            return Defaulter.get(name);
        }
    }

    /**
     * Writes go to the Coupon objects themselves, so each coupon keeps its branch id and index.
     */
    public void fillSyntheticCouponInfos(String branchId) {
        List<Coupon> coupons = getCoupons();
        for (int i = 0; i < getCoupons().size(); i++) {
            coupons.get(i).branchId = branchId;
            coupons.get(i).originalIndex = i;
        }
    }

    /**
     * A missing coupon item array is given an empty array as the fallback.
     */
    public static BranchInfo from(FullBranch branch) {
        BranchInfo retVal = new BranchInfo();
        retVal.redemptionType = branch.getRedemptionType();
        retVal.zoom = branch.getZoom();
        retVal.tan = branch.getTan();
        retVal.coupons = Defaulter.get(branch.getCouponItems(), new Coupon[0]);
        retVal.hint = branch.getHint();

        return retVal;
    }

    /**
     * Same as above, but redemption fields come from a Store and coupons from the supplied list.
     */
    public static BranchInfo from(Store store, List<Coupon> list) {
        BranchInfo retVal = new BranchInfo();
        retVal.redemptionType = store.getRedemptionType();
        retVal.zoom = store.getZoom();
        retVal.tan = store.getTan();
        retVal.coupons = Defaulter.get(list, new Coupon[0]);
        retVal.hint = store.getHint();

        return retVal;
    }
}
