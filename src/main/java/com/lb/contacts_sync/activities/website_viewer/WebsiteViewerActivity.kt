/*
 * Shows a web page named by intent extras, showing a loader until a page finishes loading and then
 * the web view. Back presses step through the page history while there is history. Callers set the
 * URL and title with putUrlAndTitle, which uses the same keys that onCreate reads.
 */
package com.lb.contacts_sync.activities.website_viewer

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import com.lb.contacts_sync.R
import com.lb.contacts_sync.databinding.ActivityWebsiteViewerBinding
import app.system.BaseActivity
import app.util.showChildById
import app.util.showChildView

class WebsiteViewerActivity : BaseActivity<ActivityWebsiteViewerBinding>(ActivityWebsiteViewerBinding::inflate) {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title extra leaves an empty title.
        title = intent.getStringExtra("EXTRA_TITLE") ?: ""
        setupToolbar(binding.toolbar)
        // The loader stays visible until onPageFinished swaps in the web view.
        binding.viewSwitcher.showChildById(R.id.loader)
        with(binding.webView.webView) {
            with(settings){
                javaScriptEnabled = true
                domStorageEnabled = true
            }
            webChromeClient = WebChromeClient()
            // The callback starts disabled, as there is no history yet, and is then kept in step
            // with the history in doUpdateVisitedHistory.
            val doOnBackPressed =  object : OnBackPressedCallback(false){
                override fun handleOnBackPressed() {
                    if(canGoBack()){
                        goBack()
                    }
                }
            }
            onBackPressedDispatcher.addCallback(doOnBackPressed)
            webViewClient = object : WebViewClient(){

                override fun doUpdateVisitedHistory(
                    webView: WebView,
                    url: String,
                    isReload: Boolean
                ) {
                    super.doUpdateVisitedHistory(webView, url, isReload)
                    // When there is no earlier page, the callback is disabled, so the dispatcher
                    // skips it and the default back handling runs.
                    doOnBackPressed.isEnabled = webView.canGoBack()
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // This runs after every page finishes, so the web view stays shown once the
                    // first page has loaded.
                    binding.viewSwitcher.showChildView(binding.webView.root)
                }
            }
            // A missing URL extra loads an empty string.
            loadUrl(intent.getStringExtra("urlToOpen") ?: "")
        }
    }

    companion object{
        /**
         * Only fills the intent. The keys must match the ones read in onCreate.
         */
        fun putUrlAndTitle(intent: Intent, url: String, title: String) {
            intent.putExtra("urlToOpen", url)
            intent.putExtra("EXTRA_TITLE", title)
        }
    }
}
