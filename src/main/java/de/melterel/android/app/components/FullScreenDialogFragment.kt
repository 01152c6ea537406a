package de.melterel.android.app.components

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import de.melterel.android.R

/**
 * Dialog fragment that fills the screen. A toolbar with the id toolbar closes it with its
 * navigation button.
 */
open class FullScreenDialogFragment : DialogFragment() {
    private val onDismissListeners = mutableListOf<DialogInterface.OnDismissListener>()

    override fun getTheme(): Int = R.style.Dialog_Theme_Fullscreen

    /**
     * Window animation style of the dialog; 0 shows and hides it without animation.
     */
    open fun getAnimations(): Int = android.R.style.Animation_Dialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply { window?.setWindowAnimations(getAnimations()) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar?>(R.id.toolbar)?.setNavigationOnClickListener { dismiss() }
    }

    private var viewDestroyed = false

    /**
     * Every listener set is called when the dialog is dismissed, not when it goes with its
     * fragment's view because the activity ends or is recreated.
     */
    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): FullScreenDialogFragment {
        listener?.let { onDismissListeners.add(it) }
        return this
    }

    override fun onDestroyView() {
        viewDestroyed = true
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!viewDestroyed) onDismissListeners.forEach { it.onDismiss(dialog) }
    }
}
