/*
 * Declares the dialog operations implemented by DialogImplementation, so callers can show the
 * terms, contact-form and receipt-source dialogs through this interface.
 */
package de.melterel.android.app.components

import android.content.Context
import android.view.LayoutInflater
import de.melterel.android.app.profile.LoginDialogFragment
import de.melterel.android.app.start.StartFragment
import de.melterel.android.model.AcceptanceModel
import de.melterel.android.model.CashbackContactModel
import kotlin.reflect.KFunction

interface IDialog{
    fun showAcceptanceDialog(context : Context, loginDialogFragment: LoginDialogFragment?, isMainActivity:Boolean, startFragment : StartFragment?, result : AcceptanceModel)
    fun showHistoryServiceDialog(context : Context, cashbackContactModel: CashbackContactModel)
    /**
     * importImageWithDetect is invoked with no arguments when gallery is chosen.
     */
    fun showBottomDialog(inflater : LayoutInflater, context : Context, importImageWithDetect: KFunction<Unit>, promotionId:String, isRefund: Boolean)
}
