/*
 * Feeds a RecyclerView with branches and keeps the list sorted by Branch's natural order. Each row
 * shows the retailer logo, dimmed when the branch is disabled or has no coupons, plus the street
 * and the selected and favorite states. Tapping the favorite icon flips the flag, re-sorts the
 * shared list, redraws it, scrolls to the branch's new index, refreshes the map markers and
 * selects it again. Selecting by index always scrolls the layout manager to that index.
 */
package de.melterel.android.app.map;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.elvivio.adapter.BaseRecyclerAdapter;
import de.elvivio.adapter.BaseViewHolder;
import de.elvivio.geo.SimpleMapManager;
import de.elvivio.widget.AsyncImageView;
import de.melterel.android.R;
import de.melterel.android.app.rating.RatingEvent;
import de.melterel.android.app.rating.RatingManager;
import de.melterel.android.model.Branch;

import java.util.Collections;
import java.util.List;

public class BranchAdapter extends BaseRecyclerAdapter<Branch> {


    private final LayoutInflater inflater;
    private final SimpleMapManager mapManager;
    /**
     * The same layout manager the RecyclerView uses, kept here so selections and favorite toggles
     * can scroll the list.
     */
    private final RecyclerView.LayoutManager layoutManager;
    private final Activity context;
    private final Resources resources;

    public BranchAdapter(Activity context, SimpleMapManager mapManager, RecyclerView.LayoutManager layoutManager, List<Branch> dataSet) {
        super(dataSet);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.mapManager = mapManager;
        this.layoutManager = layoutManager;
        this.resources=context.getResources();
    }

    @Override
    public void setDataSet(List<Branch> dataSet) {
        // Sorts the caller's list in place before handing it to the base class; null is passed on
        // unsorted.
        if(dataSet != null) Collections.sort(dataSet);
        super.setDataSet(dataSet);
    }

    @Override
    public View inflateItemView(int viewType, ViewGroup parent) {
        return inflater.inflate(R.layout.item_place, parent, false);
    }

    @Override
    public void fillItemView(final BaseViewHolder<Branch> holder) {
        final Branch place = holder.getItem();

        // A disabled branch counts as having no coupons even if its count is positive; such rows
        // get logo alpha 0.3.
        boolean hasCoupons = !place.isDisabled() && place.getCouponCount() > 0;

        final AsyncImageView brand = holder.itemView.findViewById(R.id.image_logo);
        brand.setImageUrl(place.getRetailerLogoUrl());
        brand.setAlpha(hasCoupons ? 1.0f : 0.3f);
        ((TextView) holder.itemView.findViewById(R.id.text_street)).setText(place.getStreet());

        // only show frame and background if item is selected
        boolean isSelected = isItemSelected(holder.getAdapterPosition());
        holder.itemView.setSelected(isSelected);

        // The disabled overlay shows only on a row that is both selected and without coupons.
        holder.itemView.findViewById(R.id.disabled_selector).setVisibility(!hasCoupons && isSelected ? View.VISIBLE :View.GONE);

        // sync activated-state with favorite
        holder.itemView.setActivated(place.isFavorite());

        // check if we are allowed to toggle the favorite status
        boolean canAddFavorite = !place.isFavorite() && Branch.canAddFavorite(1);
        boolean canDeleteFavorite = place.isFavorite() && Branch.canDeleteFavorite(1);
        // The icon is enabled only when the toggle in its current direction is allowed; the
        // argument 1 is passed to both checks as it stands.
        holder.itemView.findViewById(R.id.fav_icon).setEnabled(canAddFavorite || canDeleteFavorite);

        holder.itemView.findViewById(R.id.fav_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before the flip, so the rating score rises only when a favorite is
                // added, not when one is removed.
                if (!place.isFavorite()) {
                    RatingManager.increaseScoreAndRequestRating(RatingEvent.SET_FAVORITE, context);
                }
                place.setIsFavorite(!place.isFavorite());


                // The list is re-sorted in place and fully redrawn, since the flipped flag may
                // move the branch; its new index is then found by equals.
                Collections.sort(getDataSet());
                notifyDataSetChanged();

                final int newPositionOfTheHolderObject = getDataSet().indexOf(place);

                layoutManager.scrollToPosition(newPositionOfTheHolderObject );
                mapManager.updateMarkers();
                selectItem(place); // do not select alone, scroll too

            }
        });
    }

    /**
     * Adds scrolling to the base selection, so every selection path brings the row into view.
     */
    @Override
    public void selectItem(int idx) {
        super.selectItem(idx);
        layoutManager.scrollToPosition(idx);
    }

    /**
     * Finds the first position whose item equals the branch and selects it. If no item matches,
     * nothing changes, and null forwards index -1 to selectItem(int).
     */
    public void selectItem(Branch place) {
        if (place != null) {
            for (int i = 0; i < getItemCount(); i++) {
                if (place.equals(getItem(i))) {
                    selectItem(i);
                    return;
                }
            }
        } else {
            selectItem(-1);
        }
    }

}
