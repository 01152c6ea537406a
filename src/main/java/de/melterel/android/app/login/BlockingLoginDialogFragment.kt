/*
 * Turns the parent login dialog into one the user cannot close on their own: the dialog is marked
 * non-cancelable before the parent builds it, and after the parent inflates its view the toolbar
 * loses its navigation icon and padding.
 */
package de.melterel.android.app.login

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import de.melterel.android.R
import de.melterel.android.app.profile.LoginDialogFragment

class BlockingLoginDialogFragment: LoginDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)?.also {
            it.findViewById<Toolbar?>(R.id.toolbar)?.apply {
                navigationIcon = null
                setPadding(0, 0, 0, 0)
                setNavigationOnClickListener { dismiss() }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This is set before delegating, so the dialog the parent returns ignores back presses and
        // outside taps.
        isCancelable = false
        return super.onCreateDialog(savedInstanceState)
    }

    override fun getAnimations(): Int = 0
}
