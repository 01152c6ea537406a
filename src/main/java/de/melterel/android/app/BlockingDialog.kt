package de.melterel.android.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import de.elvivio.app.AppBaseActivity
import de.elvivio.webkit.CustomTabLauncher
import de.melterel.android.R
import de.melterel.android.util.DeviceUtils

/**
 * Full-screen activity that stops further use of the app. The back key is swallowed, so it cannot
 * be left by going back.
 */
class BlockingDialog : AppBaseActivity() {

    companion object {
        fun createInstance(): BlockingDialog {
            return BlockingDialog()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, because window features cannot be requested once
        // content has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_blocking_dialog)

        initUI()
    }

    private fun initUI() {
        //set the button that moves the scroll view down to the app logo
        val downButton = findViewById<FloatingActionButton>(R.id.blocking_dialog_down_button)
        //set the nested scroll view for showing other content besides the blocker
        val scrollView = findViewById<NestedScrollView>(R.id.blocking_dialog_scroll_view)
        //set the app logo
        val appLogo = findViewById<ImageView>(R.id.blokcing_dialog_playstore_logo)
        //set the more info button that leads to the homepage
        val textButton = findViewById<Button>(R.id.blocking_dialog_info_button)
        //set the device token text field
        val deviceTokenTextField = findViewById<TextView>(R.id.blocking_dialog_device_token_text)
        // The device id is read again inside the click listener below instead of being reused from
        // here.
        deviceTokenTextField.text = resources.getString(R.string.blocking_dialog_device_token_text, DeviceUtils().getDeviceId(context).toString())
        deviceTokenTextField.setOnClickListener {
            //copy the device token to the clipboard
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Device token copied",DeviceUtils().getDeviceId(context).toString())
            clipboard.setPrimaryClip(clip)
            //show toast message
            Toast.makeText(context, "Device token copied",
                    Toast.LENGTH_LONG).show()
        }
        textButton.setOnClickListener {
            //open homepage in browser
            CustomTabLauncher.startCustomTab(context, "https://www.vendor.example/goodbye")
        }
        //set click listener on down button to scroll down when clicked
        downButton.setOnClickListener{
            //scroll to ap logo
            scrollView.smoothScrollTo(appLogo.x.toInt(), appLogo.y.toInt())
        }
        //set click listener for the app logo to bring users to the playstore
        appLogo.setOnClickListener {
            openPlayStore()
        }
        // A scrollY above oldScrollY means the view moved down, so the down button hides. Any
        // upward move, or an event with equal positions, shows it again.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            //check if we just scrolled up or down. If the scroll y pos is greater then the previous one, we scrolled down
            if(scrollY > oldScrollY) {
                //make the button invisible when scrolling down
                downButton.visibility = View.GONE
            }else{
                //otherwise show the button
                downButton.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Not calling super keeps the back key from finishing this activity.
     */
    override fun onBackPressed() {
        //do nothing to make sure, people can't escape
    }

    /**
     * Open the playstore
     */
    private fun openPlayStore() {
        // The market scheme needs an installed store app to handle it. Without one,
        // ActivityNotFoundException is thrown and the web page of the same listing opens instead.
        try {
            //try to open in the playstore first
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.scondoo.android")))
        } catch (anfe: ActivityNotFoundException) {
            //open in browser instead
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.scondoo.android")))
        }
    }
}
