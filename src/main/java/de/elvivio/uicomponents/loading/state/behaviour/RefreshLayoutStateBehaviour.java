package de.elvivio.uicomponents.loading.state.behaviour;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Runs the layout's refresh spinner while the state is active.
 */
public class RefreshLayoutStateBehaviour implements StateBehaviour {

    private final SwipeRefreshLayout layout;

    public RefreshLayoutStateBehaviour(SwipeRefreshLayout layout) {
        this.layout = layout;
    }

    @Override
    public void setActive(boolean active) {
        layout.setRefreshing(active);
    }
}
