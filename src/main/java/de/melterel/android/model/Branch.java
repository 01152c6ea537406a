/*
 * Models a store location that appears as a clustered map marker and can be marked as a favorite.
 * Favorites live in one static preferences store keyed by posId. syncFavorites writes server
 * results into it, and setIsFavorite and updateFavorites write local changes. getFavorites,
 * isFavorite, compareTo and marker drawing read it back. Marker bitmaps combine coupon count, the
 * disabled flag, favorite state and selection into pin images, logo size and logo opacity, while
 * equals, hashCode and getId all derive from posId.
 */
package de.melterel.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.ui.IconGenerator;

import de.elvivio.app.BaseApplication;
import de.elvivio.geo.PointOfInterest;
import de.elvivio.graphics.MetricUtils;
import de.elvivio.http.APIResultHandler;
import de.elvivio.image.ImageUrlTask;
import de.elvivio.model.Defaulter;
import de.elvivio.preferences.PreferencesStore;
import de.elvivio.widget.BitmapMemoryCache;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.tracking.FirebaseTracking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class Branch implements PointOfInterest, Serializable, Comparable<Branch>, ClusterItem {
    /**
     * These static fields are set when the class is first loaded, so BaseApplication.getInstance()
     * must already return the application by then. Being static, they are not part of a serialized
     * Branch.
     */
    private static final Context context = BaseApplication.getInstance();
    private static final LayoutInflater inflater = LayoutInflater.from(context);
    /**
     * Favorite state shared by every Branch: each key is a posId and each value a stored Branch,
     * so membership alone decides isFavorite.
     */
    private static final BranchStore favCollection = new BranchStore(context, "FavoritesCollection");
    protected String posId;
    protected String name;
    protected String street;
    protected String zipcode;
    protected String city;
    protected boolean disabled;
    protected int coupons;
    protected LatLngLocation location;
    protected Retailer retailer;

    /**
     * Position among the favorites; getSortOrder reports Integer.MAX_VALUE while this is unset.
     */
    private Integer sortOrder;
    private double distance;

    public interface OnFavoritesLoaded {
        void onLoaded();
    }

    /**
     * Copies a full branch record into a list-style Branch with coupons set to 0 and disabled set
     * to false. Its marker therefore takes the no-coupon pin and a 0.3 logo alpha, and its
     * sortOrder stays unset.
     */
    public static Branch from(FullBranch branch) {
        Branch retVal = new Branch();
        retVal.posId = branch.getPosId();
        retVal.name = branch.getName();
        retVal.location = branch.getLocation();
        retVal.coupons = 0;
        retVal.street = branch.getStreet();
        retVal.zipcode = branch.getZipcode();
        retVal.city = branch.getCity();
        retVal.disabled = false;
        retVal.retailer = branch.getRetailer();

        return retVal;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    private static class BranchStore extends PreferencesStore {
        BranchStore(Context context, String preferencesKey) {
            super(context, preferencesKey);
        }

        public SharedPreferences getSharedPreferences() {
            return super.getSharedPreferences();
        }
    }

    public static void syncFavorites() {
        syncFavorites(null);
    }

    /**
     * Mirrors the server's favorite list into the local store: a set entry stores the attached
     * branch under its posId, and a delete entry stores null for it. The callback runs after the
     * loop whatever responseCode or exception reached done.
     */
    public static void syncFavorites(final OnFavoritesLoaded callback) {
        new ApiCalls().getFavorites(new APIResultHandler<Favorite[]>() {
            @Override
            public void done(int responseCode, Favorite[] result, Throwable ex) {
                for (Favorite fav : Defaulter.get(result)) {
                    switch (fav.getType()) {
                        case set:
                            favCollection.storeData(fav.getPosId(), fav.getBranch());
                            break;
                        case delete:
                            favCollection.storeData(fav.getPosId(), null);
                            break;
                    }
                }

                if (callback != null) {
                    callback.onLoaded();
                }
            }
        });
    }

    /**
     * Loads the data of every key in the preferences and skips keys whose data loads as null. The
     * order follows the preferences' key set, so callers that need order use getOrderedFavorites.
     */
    public static Collection<Branch> getFavorites() {
        Set<String> keys = favCollection.getSharedPreferences().getAll().keySet();
        Collection<Branch> retVal = new ArrayList<>();
        for (String key : keys) {
            Branch branch = favCollection.loadData(key, Branch.class);
            if (branch != null) {
                retVal.add(branch);
            }
        }

        return retVal;
    }

    /**
     * Sorts ascending by sortOrder. For example, orders 2, unset and 0 end up as 0, 2, then the
     * unset one, because an unset order reads as Integer.MAX_VALUE.
     */
    public static ArrayList<Branch> getOrderedFavorites() {
        ArrayList<Branch> retval = new ArrayList<>(getFavorites());
        Collections.sort(retval, new Comparator<Branch>() {
            @Override
            public int compare(Branch o1, Branch o2) {
                return o1.getSortOrder() - o2.getSortOrder();
            }
        });
        return retval;
    }

    /**
     * Each item's isFavorite reads the store, so a branch already stored is rewritten with its
     * current data, such as a new sortOrder, and any other is written as null. Keys of branches
     * absent from the collection are left alone.
     */
    public static void updateFavorites(Collection<Branch> newFavorites) {
        for (Branch item : newFavorites) {
            if (item.isFavorite()) {
                favCollection.storeData(item.getPosId(), item);
            } else {
                favCollection.storeData(item.getPosId(), null);
            }
        }
    }

    /**
     * With 8 stored and size 3, 11 exceeds Favorite.MAX_COUNT of 10, so this returns false.
     */
    public static boolean canAddFavorite(int size) {
        return (getFavorites().size() + size) <= Favorite.MAX_COUNT;
    }

    /**
     * With 2 stored and size 1, one would remain, which meets Favorite.MIN_COUNT of 1, so this
     * returns true.
     */
    public static boolean canDeleteFavorite(int size) {
        return (getFavorites().size() - size) >= Favorite.MIN_COUNT;
    }

    /**
     * For example, 7 stored favorites leave 3.
     */
    public static int getRemainingAddableFavoriteCount() {
        return Favorite.MAX_COUNT - getFavorites().size();
    }

    /**
     * Keeps only branches with a non-empty posId, because favorites and identity are keyed by it.
     */
    public static List<Branch> filter(List<Branch> branches) {
        List<Branch> result = new ArrayList<>();
        for (Branch b : branches) {
            if (!TextUtils.isEmpty(b.getPosId())) {
                result.add(b);
            }
        }

        return result;
    }

    public Retailer getRetailer() {
        return retailer;
    }

    /**
     * A missing retailer is replaced by a fresh Retailer, so the url then comes from its unset
     * logo field.
     */
    public String getRetailerLogoUrl() {
        return Defaulter.get(retailer, new Retailer()).getLogoUrl();
    }

    public int getCouponCount() {
        return coupons;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setIsFavorite(boolean isFavorite) {
        setIsFavorite(isFavorite, true);
    }

    /**
     * Sends the change to the server with an empty result handler and optionally tracks a Firebase
     * event with the new state and posId. It then updates the local store at once, without waiting
     * for or depending on the server reply.
     */
    public void setIsFavorite(boolean isFavorite, boolean sendClickEvent) {
        if (isFavorite) {
            new ApiCalls().setFavorite(new APIResultHandler<Void>() {
                @Override
                public void done(int responseCode, Void result, Throwable ex) {

                }
            }, getPosId(), getSortOrder());
        } else {
            new ApiCalls().deleteFavorite(new APIResultHandler<Void>() {
                @Override
                public void done(int responseCode, Void result, Throwable ex) {

                }
            }, getPosId());
        }

        final String posId = getPosId();

        if (sendClickEvent) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("state", isFavorite);
            bundle.putString("Filiale", posId);
            FirebaseTracking.getInstance().trackEvent(R.string.tracking_event_favorite, bundle);
        }

        if (isFavorite) {
            favCollection.storeData(posId, this);
        } else {
            favCollection.storeData(posId, null);
        }
    }

    /**
     * True whenever the posId key exists in the store, whatever value is stored there.
     */
    public boolean isFavorite() {
        final String posId = getPosId();

        return favCollection.getSharedPreferences().contains(posId);
    }

    public String getStreet() {
        return Defaulter.get(street);
    }

    public String getZipcode() {
        return Defaulter.get(zipcode);
    }

    public String getCity() {
        return Defaulter.get(city);
    }

    @Override
    public LatLng getPosition() {
        // A missing location places the marker at latitude 0, longitude 0.
        return Defaulter.get(location, new LatLngLocation(0, 0)).getLatLng();
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public int getId() {
        // A null posId gives 0; hashCode returns the same value.
        return posId != null ? posId.hashCode() : 0;
    }

    public String getPosId() {
        return Defaulter.get(posId);
    }

    public int getSortOrder() {
        return Defaulter.get(sortOrder, Integer.MAX_VALUE);
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Renders the marker layout offscreen into a bitmap. A branch with fewer than 1 coupon, or
     * with the disabled flag, gets the no-coupon pin; otherwise it gets the favorite or standard
     * pin. Selected markers pick one of four backgrounds by disabled and favorite state.
     */
    private Bitmap getBitmapFromView(boolean isSelected) {
        View marker = inflater.inflate(R.layout.marker, null, false);

        ImageView markerBackground = (ImageView) marker.findViewById(R.id.image_background);
        boolean isDisabled = getCouponCount() < 1 || isDisabled();

        ImageView markerBottom = (ImageView) marker.findViewById(R.id.image_marker);
        if (isDisabled) {
            markerBottom.setImageResource(R.drawable.img_pin_marker_no_coupons);
        } else {
            if (isFavorite()) {
                markerBottom.setImageResource(R.drawable.img_pin_marker_favorite);
            } else {
                markerBottom.setImageResource(R.drawable.img_pin_marker_standard);
            }
        }

        if (isSelected) {
            if (isDisabled) {
                if (isFavorite()) {
                    markerBackground.setImageResource(R.drawable.img_pin_favorite_disabled_background_selected);
                } else {
                    markerBackground.setImageResource(R.drawable.img_pin_standard_disabled_background_selected);
                }
            } else {
                if (isFavorite()) {
                    markerBackground.setImageResource(R.drawable.img_pin_favorite_background_selected);
                } else {
                    markerBackground.setImageResource(R.drawable.img_pin_standard_background_selected);
                }
            }
        } else {
            // This branch is taken only for a negative coupon count; a count of 0 falls through to
            // the favorite check.
            if (getCouponCount() < 0) {
                markerBackground.setImageResource(R.drawable.img_pin_standard_background_normal);
            } else if (isFavorite()) {
                markerBackground.setImageResource(R.drawable.img_pin_favorite_background_normal);
            } else {
                markerBackground.setImageResource(R.drawable.img_pin_standard_background_normal);
            }
        }

        ImageView logo = (ImageView) marker.findViewById(R.id.image_logo);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) logo.getLayoutParams();
        // Favorites and the selected marker get the larger logo, 50 by 32 dp and 30 dp from the
        // top; others get 36 by 22 dp at 44 dp.
        if (isFavorite() || isSelected) {
            params.width = MetricUtils.dpToPx(50);
            params.height = MetricUtils.dpToPx(32);
            params.topMargin = MetricUtils.dpToPx(30);
        } else {
            params.width = MetricUtils.dpToPx(36);
            params.height = MetricUtils.dpToPx(22);
            params.topMargin = MetricUtils.dpToPx(44);
        }

        logo.setLayoutParams(params);

        // Reads the logo from the shared memory cache under the image task's key, which is the
        // task class name plus "/" plus the logo url. This method starts no download itself.
        Bitmap logoBitmap = BitmapMemoryCache.getInstance().get(ImageUrlTask.class.getName() + "/" + getRetailerLogoUrl());
        logo.setImageBitmap(logoBitmap);
        // Branches with no coupons show the logo at 30 percent opacity.
        logo.setAlpha(getCouponCount() > 0 ? 1f : 0.3f);

        IconGenerator generator = new IconGenerator(context);
        // Clearing the generator background leaves only the inflated layout in the icon.
        generator.setBackground(null);

        generator.setContentView(marker);

        return generator.makeIcon();
    }

    public Bitmap getSelectedBitmap() {
        return getBitmapFromView(true);
    }

    public Bitmap getNormalBitmap() {
        return getBitmapFromView(false);
    }

    /**
     * Orders favorites before non-favorites and treats two branches with the same favorite state
     * as equal. Each call reads the store twice.
     */
    @Override
    public int compareTo(Branch another) {
        boolean thisIsFavorite = this.isFavorite();
        boolean anotherIsFavorite = another.isFavorite();

        if (thisIsFavorite && !anotherIsFavorite) {
            return -1;
        } else if (!thisIsFavorite && anotherIsFavorite) {
            return 1;
        }

        return 0;
    }

    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public boolean equals(Object o) {
        // Compares posId only, as getId and hashCode do, so two separately loaded objects for one
        // location are equal.
        return o instanceof Branch && ((Branch)o).getPosId().equals(getPosId());
    }
}
