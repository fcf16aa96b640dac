/*
 * Shows an agreement as a local HTML asset in a WebView that is inflated into the fragment's
 * container. The page is picked from the locale (simplified or traditional Chinese, Croatian, or
 * English) and from the agreement type argument, where the share type selects the share pages. The
 * custom WebViewClient hands tel: and mailto: links to other apps. After each page finishes
 * loading, it schedules a delayed operation that makes the agreement layout visible.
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
import com.ixlalor.camera.settings.AgreementActivity.Companion.AGREEMENT_TYPE_SHARE
import com.ixlalor.camera.settings.AgreementActivity.Companion.EXTRA_AGREEMENT_TYPE
import com.ixlalor.threading.UniqueDispatcherOperation
import java.util.Locale

class AgreementFragment: AbstractSettingsFragment(R.xml.settings_agreement) {
    companion object {

        // tag for logging
        private val TAG = AgreementFragment::class.java.simpleName
        // Argument keys.
        const val ARG_AGREEMENT_TYPE = EXTRA_AGREEMENT_TYPE

        /**
         * Each locale has one app page and one share page, all in the app's assets.
         */
        private const val APP_AGREEMENT_URL_CHS = "file:///android_asset/copyright_chs.html"
        private const val APP_AGREEMENT_URL_CHT = "file:///android_asset/copyright_cht.html"
        private const val APP_AGREEMENT_URL_EN = "file:///android_asset/copyright.html"
        private const val APP_AGREEMENT_URL_HR = "file:///android_asset/copyright_hr.html"
        private const val SHARE_AGREEMENT_URL_CHS = "file:///android_asset/share_copyright_chs.html"
        private const val SHARE_AGREEMENT_URL_CHT = "file:///android_asset/share_copyright_cht.html"
        private const val SHARE_AGREEMENT_URL_EN = "file:///android_asset/share_copyright.html"
        private const val SHARE_AGREEMENT_URL_HR = "file:///android_asset/share_copyright_hr.html"
        // Constant of mailto prefix
        private const val MAILTO_PREFIX = "mailto:"

        private const val TEL_PREFIX = "tel:"
        /**
         * Delay in milliseconds between onPageFinished and showing the agreement layout.
         */
        private const val DELAY_TIME_SHOW_WEB_VIEW: Long = 100
    }

    /**
     * Inner class, so it can use the fragment's activity, startActivity and showWebViewOperation.
     */
    private inner class CustomWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
            // A tel: link opens the dialer only if some activity can handle ACTION_DIAL; checking
            // first avoids starting an Intent that nothing resolves.
            if (url.startsWith(TEL_PREFIX)) {
                val intent = Intent()
                intent.action = Intent.ACTION_DIAL
                intent.data = Uri.parse(url)
                val activityInfoList = activity?.packageManager?.queryIntentActivities(intent, 0)
                if (activityInfoList == null || activityInfoList.isEmpty()) {
                    Log.w(TAG, "shouldOverrideUrlLoading() - tel: is not supported.")
                } else {
                    startActivity(intent)
                }
                // The WebView is never allowed to load a tel: URL itself, even when no dialer
                // exists and the link does nothing.
                return true
            } else if (url.startsWith(MAILTO_PREFIX)) {
                // mailto: links follow the same pattern with ACTION_SENDTO.
                val intent = Intent()
                intent.action = Intent.ACTION_SENDTO
                intent.data = Uri.parse(url)
                val pm = activity?.packageManager
                val activityInfoList = pm?.queryIntentActivities(intent, 0)
                if (activityInfoList == null || activityInfoList.isEmpty()) {
                    Log.w(TAG, "shouldOverrideUrlLoading() - mailto: is not supported.")
                } else {
                    startActivity(intent)
                }
                return true
            }
            // Any other URL is left for the WebView to load normally.
            return false
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // The layout becomes visible DELAY_TIME_SHOW_WEB_VIEW ms after loading finishes, not
            // as soon as loading ends.
            showWebViewOperation.schedule(DELAY_TIME_SHOW_WEB_VIEW)

        }
    }

    /**
     * Set in onCreateView only when a container exists, so it stays null otherwise and the show
     * operation then does nothing.
     */
    private var agreementRelativelayout: RelativeLayout? = null
    private val showWebViewOperation = UniqueDispatcherOperation(this) {
        agreementRelativelayout?.visibility = View.VISIBLE
    }
    /**
     * An empty title overrides the base fallback to the generic settings title.
     */
    @ThreadSafe
    override val title: String
        get() = ""

    @AccessOnDependencyThread
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // With no container, no WebView is created and only the superclass view is returned.
        container?.let {
            // With a non-null root, inflate attaches the layout to container and returns container
            // itself, so this cast requires container to be a FrameLayout.
            val frameLayout = inflater.inflate(R.layout.layout_settings_agreement, container) as FrameLayout
            this.agreementRelativelayout = frameLayout.findViewById(R.id.agreement_relativelayout)
            val webView = frameLayout.findViewById<WebView>(R.id.agreement_webview)
            val webSetting = webView.settings
            webSetting.builtInZoomControls = false
            webView.webViewClient = CustomWebViewClient()

            // set webview theme
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.settings, false)
                } else {
                    WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_OFF)
                }
                Configuration.UI_MODE_NIGHT_YES -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.settings, true)
                } else {
                    WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_ON)
                }
            }

            // setUrl
            val locale: Locale = resources.configuration.locales.get(0)
            // Locale strings split on underscores, for example "zh_CN_#Hans" gives
            // ["zh","CN","#Hans"] and "zh_TW" gives ["zh","TW"]; only trailing empty pieces are
            // dropped, so "zh__#Hant" keeps its empty middle piece and has size 3.
            val languageInfoList = locale.toString().split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val loadUrl: String = when {
                // A third piece holds the script or variant: only "#Hans" picks simplified, so
                // "zh__#Hant" gives traditional. Without it, CN gives simplified, HK or TW
                // traditional, and any other Chinese region English.
                languageInfoList[0] == "zh" -> if (languageInfoList.size > 2) {
                    if (languageInfoList[2] == "#Hans") {
                        getCHSAgreement()
                    } else getCHTAgreement()
                } else if (languageInfoList.getOrNull(1) == "CN") {
                    getCHSAgreement()
                } else if (languageInfoList.getOrNull(1) == "HK" || languageInfoList.getOrNull(1) == "TW") {
                    getCHTAgreement()
                } else {
                    getENAgreement()
                }
                // Croatian is used only with the HR country; a bare "hr" locale falls back to
                // English.
                languageInfoList[0] == "hr" && languageInfoList.getOrNull(1) == "HR" -> getHRAgreement()
                else -> getENAgreement()
            }
            webView.loadUrl(loadUrl)
        }
        return v
    }

    /**
     * The share page is returned only when the type argument equals AGREEMENT_TYPE_SHARE; any
     * other value, a missing key or missing arguments give the app page.
     */
    private fun getCHSAgreement(): String {
        return arguments?.run {
            val type = getString(ARG_AGREEMENT_TYPE)
            if (type != null && type == AGREEMENT_TYPE_SHARE) {
                SHARE_AGREEMENT_URL_CHS
            } else {
                APP_AGREEMENT_URL_CHS
            }
        } ?: APP_AGREEMENT_URL_CHS
    }

    /**
     * Same selection as getCHSAgreement, for the traditional Chinese pages.
     */
    private fun getCHTAgreement(): String {
        return arguments?.run {
            val type = getString(ARG_AGREEMENT_TYPE)
            if (type != null && type == AGREEMENT_TYPE_SHARE) {
                SHARE_AGREEMENT_URL_CHT
            } else {
                APP_AGREEMENT_URL_CHT
            }
        } ?: APP_AGREEMENT_URL_CHT
    }

    /**
     * Same selection, for the English pages, which are also the fallback for unmatched locales.
     */
    private fun getENAgreement(): String {
        return arguments?.run {
            val type = getString(ARG_AGREEMENT_TYPE)
            if (type != null && type == AGREEMENT_TYPE_SHARE) {
                SHARE_AGREEMENT_URL_EN
            } else {
                APP_AGREEMENT_URL_EN
            }
        } ?: APP_AGREEMENT_URL_EN
    }

    /**
     * Same selection, for the Croatian pages.
     */
    private fun getHRAgreement(): String {
        return arguments?.run {
            val type = getString(ARG_AGREEMENT_TYPE)
            if (type != null && type == AGREEMENT_TYPE_SHARE) {
                SHARE_AGREEMENT_URL_HR
            } else {
                APP_AGREEMENT_URL_HR
            }
        } ?: APP_AGREEMENT_URL_HR
    }
}
