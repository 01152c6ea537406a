package de.melterel.android.app.components

/**
 * Full-screen dialog for forms and flows; it slides in from the bottom.
 */
open class ModalFullScreenDialogFragment : FullScreenDialogFragment() {
    override fun getAnimations(): Int = android.R.style.Animation_InputMethod
}
