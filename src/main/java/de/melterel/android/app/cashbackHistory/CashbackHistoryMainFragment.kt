package de.melterel.android.app.cashbackHistory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import de.melterel.android.R
import de.melterel.android.app.components.FullScreenDialogFragment

/**
 * Cashback history with two tabs: the receipts and the payouts.
 */
class CashbackHistoryMainFragment : FullScreenDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cashback_history_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // After a recreation the child fragment manager brings back the shown tab itself.
        if (savedInstanceState == null) showTab(0)
    }

    /**
     * A dialog fragment added to a container is shown inside it, not as a dialog of its own.
     */
    private fun showTab(position: Int) {
        val fragment = if (position == 0) CashbackHistoryFragment.createInstance() else PayoutHistoryFragment.createInstance()
        childFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit()
    }
}
