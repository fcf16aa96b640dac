/*
 * Shows the bundled privacy policy page in a WebView under the settings view. It picks the
 * English, simplified Chinese or traditional Chinese asset from the first system locale, and
 * matches the page's darkening to the current night mode. onCreateView sets up the WebView and
 * starts the load. The inner WebViewClient then hands tel, mailto and https links to other apps.
 * Once a page finishes, it schedules showWebViewOperation, which makes legalRelativelayout visible
 * after DELAY_TIME_SHOW_WEB_VIEW.
 */
package com.ixlalor.camera.settings

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.webkit.WebSettingsCompat
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.R
import com.ixlalor.threading.UniqueDispatcherOperation

class LegalFragment: AbstractSettingsFragment(R.xml.settings_legal) {
    companion object {
        // Agreement URLs
        private const val APP_LEGAL_URL_EN = "file:///android_asset/privacy_policy_en.html"
        /**
         * Chosen for zh locales whose script part is #Hans or, with no script, whose country is
         * CN.
         */
        private const val APP_LEGAL_URL_CHS = "file:///android_asset/privacy_policy_cn.html"
        /**
         * Chosen for zh locales with any other script value, or with no script and country HK or
         * TW.
         */
        private const val APP_LEGAL_URL_CHT = "file:///android_asset/privacy_policy_tw.html"

        // Private constants
        private val TAG = LegalFragment::class.java.simpleName
        private const val MAILTO_PREFIX = "mailto:"
        private const val TEL_PREFIX = "tel:"
        /**
         * Only https links match this prefix; a plain http: link falls through and loads inside
         * the WebView itself.
         */
        private const val HTTP_PREFIX = "https:"
        private const val DELAY_TIME_SHOW_WEB_VIEW = 100L
    }

    // Private members
    private var legalRelativelayout: RelativeLayout? = null
    /**
     * Scheduled from onPageFinished, so the layout is revealed only after a page load has
     * completed.
     */
    private val showWebViewOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(this) {
        // show legalWebView
        legalRelativelayout?.visibility = View.VISIBLE
    }

    @AccessOnDependencyThread
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = super.onCreateView(inflater, container, savedInstanceState)
        // With no container nothing is inflated or loaded, and only the superclass view is
        // returned.
        if (container != null) {
            // The layout is attached to container, and the views below are looked up through the
            // view this call returns.
            val legalView = inflater.inflate(R.layout.layout_settings_legal, container) as FrameLayout

            legalRelativelayout = (legalView.findViewById(R.id.legal_relativelayout)) as RelativeLayout?

            val legalWebView = (legalView.findViewById(R.id.legal_webview)) as WebView
            val webSettings = legalWebView.settings
            webSettings.builtInZoomControls = false
            // Installing this client routes link clicks and page completion through
            // CustomWebViewClient below.
            legalWebView.webViewClient = CustomWebViewClient()

            // Any night mode other than YES or NO, such as undefined, leaves the WebView's
            // darkening settings untouched.
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    // night mode is on
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // From Android 13 on, algorithmic darkening is used instead of force dark.
                        WebSettingsCompat.setAlgorithmicDarkeningAllowed(legalWebView.settings, true)
                    } else {
                        // Below Android 13, force dark is used instead.
                        WebSettingsCompat.setForceDark(
                            legalWebView.settings,
                            WebSettingsCompat.FORCE_DARK_ON
                        )
                    }
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    // night mode is off
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        WebSettingsCompat.setAlgorithmicDarkeningAllowed(legalWebView.settings, false)
                    } else {
                        WebSettingsCompat.setForceDark(
                            legalWebView.settings,
                            WebSettingsCompat.FORCE_DARK_OFF
                        )
                    }
                }
            }

            // select the agreement path according to the system language
            val configuration: Configuration? = resources.configuration
            // Locale.toString gives forms such as en_US, zh_CN, or zh_CN_#Hans when a script is
            // set.
            val localLanguage = configuration!!.locales[0].toString()
            // Only trailing empty parts are dropped, so zh__#Hant splits into [zh, empty, #Hant]
            // and the script stays at index 2.
            val resultStrs: Array<String> = localLanguage.split("_".toRegex()).dropLastWhile{ it.isEmpty() }.toTypedArray()
            // English is the fallback for every non-Chinese locale and for Chinese locales that
            // match no rule below, e.g. zh alone or zh_SG.
            var legalAgreement = getENAgreement()

            if (resultStrs[0] == "zh") {
                // When a script part exists it decides alone: #Hans selects simplified, and any
                // other value, e.g. zh_TW_#Hant, selects traditional.
                if (resultStrs.size > 2) {
                    if (resultStrs[2] == "#Hans") {
                        legalAgreement = getCHSAgreement()
                    } else {
                        legalAgreement = getCHTAgreement()
                    }
                } else if (resultStrs.size > 1) {
                    // Without a script the country decides: zh_CN gives simplified, zh_HK and
                    // zh_TW give traditional.
                    if (resultStrs[1] == "CN") {
                        legalAgreement = getCHSAgreement()
                    } else if (resultStrs[1] == "HK" || resultStrs[1] == "TW") {
                        legalAgreement = getCHTAgreement()
                    }
                }
            }
            legalWebView.loadUrl(legalAgreement)
        }
        return view
    }

    private fun getCHSAgreement(): String {
        return APP_LEGAL_URL_CHS
    }

    private fun getCHTAgreement(): String {
        return APP_LEGAL_URL_CHT
    }

    private fun getENAgreement(): String {
        return APP_LEGAL_URL_EN
    }

    @get:ThreadSafe
    override val title: String
        get() =""


    private inner class CustomWebViewClient: WebViewClient() {
        /**
         * Returning true keeps the WebView from loading tel, mailto and https URLs even when no
         * app took them; any other scheme, such as the file asset, returns false and loads in
         * place.
         */
        override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
            // Handle tel, mailto and https links

            if (url.startsWith(TEL_PREFIX)) {
                val intent = Intent()
                intent.action = Intent.ACTION_DIAL
                intent.data = Uri.parse(url)
                // The dial intent starts only when some activity can take it, as in the mailto and
                // https cases.
                val infoList = activity?.packageManager?.queryIntentActivities(intent, 0)
                if (infoList != null && infoList.isNotEmpty()) {
                    startActivity(intent)
                } else {
                    Log.w(TAG, "shouldOverrideUrlLoading() - tel: is not supported.")
                }
            } else if (url.startsWith(MAILTO_PREFIX)) {
                val intent = Intent()
                intent.action = Intent.ACTION_SENDTO
                intent.data = Uri.parse(url)

                val packageManager = activity?.packageManager
                val infoList = packageManager?.queryIntentActivities(intent, 0)
                if (infoList != null && infoList.isNotEmpty()) {
                    startActivity(intent)
                } else {
                    Log.w(TAG, "shouldOverrideUrlLoading() - mailto: is not supported.")
                }
            } else if (url.startsWith(HTTP_PREFIX)) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)

                val packageManager = activity?.packageManager
                val infoList = packageManager?.queryIntentActivities(intent, 0)
                // Unlike the tel and mailto cases, an https link with no app to handle it is
                // dropped without a log entry.
                if (infoList != null && infoList.isNotEmpty()) {
                    startActivity(intent)
                }
            } else {
                return false
            }
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Runs after every finished load, including the first asset page, to reveal
            // legalRelativelayout.
            showWebViewOperation.schedule(DELAY_TIME_SHOW_WEB_VIEW)
        }
    }
}
