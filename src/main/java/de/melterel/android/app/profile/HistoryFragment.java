/*
 * Shows the user's savings history in a full-screen dialog. Setting up the view wires a list that
 * has an empty-state view, a swipe-to-refresh layout and a loading component, then starts the
 * first load at once. Each refresh shows the spinner, asks the API for the history, and replaces
 * the adapter's data only on an OK status. The adapter keeps the whole History object so it can
 * print the overall total in a header that only the first row shows, and it rebuilds each row's
 * product sub-list on every bind.
 */
package de.melterel.android.app.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.elvivio.adapter.BaseRecyclerAdapter;
import de.elvivio.adapter.BaseViewHolder;
import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.uicomponents.loading.LoadingComponent;
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent;
import de.elvivio.uicomponents.loading.state.behaviour.RefreshLayoutStateBehaviour;
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour;
import de.elvivio.widget.RecyclerViewEmptySupport;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.components.FullScreenDialogFragment;
import de.melterel.android.model.History;
import de.melterel.android.tracking.FirebaseTracking;

public class HistoryFragment extends FullScreenDialogFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created in onViewCreated. onRefresh depends on it, so a refresh only works once the view has
     * been set up.
     */
    private LoadingComponent loading;
    /**
     * Also used from the API callback, which writes new data into it after each successful load.
     */
    private HistoryAdapter adapter;

    public static HistoryFragment createInstance() {
        return new HistoryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseTracking.getInstance().trackScreen(getActivity(), R.string.tracking_screen_history);

        // Must exist before the onRefresh call below, because the API callback writes into it.
        this.adapter = new HistoryAdapter(view.getContext());

        final RecyclerViewEmptySupport list = view.findViewById(R.id.list_savings);
        // The list shows this text view instead of rows while the adapter has no transactions.
        list.setEmptyView(view.findViewById(R.id.text_no_savings));
        list.setLayoutManager(new LinearLayoutManager(this.getContext()));
        list.setAdapter(adapter, false);

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The swipe layout's spinner shows the loading state, and the list shows the success
        // state.
        loading = new StatefulLoadingComponent();
        loading.setLoadingBehaviour(new RefreshLayoutStateBehaviour(swipeRefreshLayout));
        loading.setSuccessBehaviour(new ViewStateBehaviour(list));

        // Starts the first load without a swipe. The listener and the loading component are
        // already set up at this point.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        loading.showLoading();
        new ApiCalls().getHistory(new APIResultHandler<History>() {
            @Override
            public void done(int statusCode, History history, Throwable throwable) {
                // Called before the status check, so the spinner stops on errors too. On a failed
                // call the list keeps whatever data it showed before.
                loading.showSuccess();
                if (HttpResult.isStatusOK(statusCode)) {
                    adapter.setDataSet(history);
                }
            }
        });
    }

    private static class HistoryAdapter extends BaseRecyclerAdapter<History.Transaction> {
        private final LayoutInflater inflater;
        private History history;

        public HistoryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the History for the total shown in the header. A null History passes null
         * transactions to the base adapter.
         */
        public void setDataSet(History data) {
            this.history = data;
            super.setDataSet(data != null ? data.getTransactions() : null);
        }

        @Override
        public View inflateItemView(int viewType, ViewGroup viewGroup) {
            return inflater.inflate(R.layout.item_history, viewGroup, false);
        }

        @Override
        public void fillItemView(BaseViewHolder<History.Transaction> viewHolder) {
            // Rows are recycled, so the header's visibility is reset on every bind. Only position
            // 0 shows it, which puts the total that the next line writes once at the top of the
            // list.
            viewHolder.itemView.findViewById(R.id.header).setVisibility(viewHolder.getAdapterPosition() == 0 ? View.VISIBLE : View.GONE);
            ((TextView) viewHolder.itemView.findViewById(R.id.text_savings)).setText("Insgesamt gespart: " + history.getTotal());
            History.Transaction item = viewHolder.getItem();
            TextView branchName = viewHolder.itemView.findViewById(R.id.text_branch_name);
            TextView date = viewHolder.itemView.findViewById(R.id.text_date);
            TextView address = viewHolder.itemView.findViewById(R.id.text_address);
            branchName.setText(item.getLocation().getName());
            date.setText(item.getTimestamp());
            address.setText(item.getLocation().getAddress());
            ViewGroup products = viewHolder.itemView.findViewById(R.id.container_products);
            // A recycled row still holds the product views of the item it last showed. Without
            // clearing them, the products of several transactions would pile up.
            products.removeAllViews();
            for (History.Transaction.Item product: item.getItems()) {
                final View productView = inflater.inflate(R.layout.item_product_history, products, false);
                ((TextView) productView.findViewById(R.id.text_product_name)).setText(product.getName());
                ((TextView) productView.findViewById(R.id.text_product_price)).setText(product.getSaving());
                products.addView(productView);
            }
            TextView savings = viewHolder.itemView.findViewById(R.id.text_transaction_savings);
            // Set on every bind so that each row gets the bold style, whatever state its recycled
            // view was in.
            savings.setTextAppearance(viewHolder.itemView.getContext(), R.style.TextStyle_Body_01_Bold);
            savings.setText(item.getTotal());
            TextView label = viewHolder.itemView.findViewById(R.id.text_transaction_label);
            label.setTextAppearance(viewHolder.itemView.getContext(), R.style.TextStyle_Body_01_Bold);
        }
    }
}
