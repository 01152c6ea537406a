package de.elvivio.uicomponents.loading.state.behaviour;

import android.view.View;

/**
 * Shows the view while the state is active and hides it (GONE) otherwise; a null view is ignored.
 */
public class ViewStateBehaviour implements StateBehaviour {

    private final View view;

    public ViewStateBehaviour(View view) {
        this.view = view;
    }

    @Override
    public void setActive(boolean active) {
        if (view != null) view.setVisibility(active ? View.VISIBLE : View.GONE);
    }
}
