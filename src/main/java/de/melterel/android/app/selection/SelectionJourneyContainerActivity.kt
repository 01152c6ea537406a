/*
 * Hosts the selection journey fragments, with all behaviour inherited from
 * FragmentContainerActivity.
 */
package de.melterel.android.app.selection

import de.elvivio.app.FragmentContainerActivity

class SelectionJourneyContainerActivity : FragmentContainerActivity() {

}
