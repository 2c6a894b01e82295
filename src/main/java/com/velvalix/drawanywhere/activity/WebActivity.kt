/*
 * Opens a WebView filling the screen. The default WebViewClient keeps link taps inside it, and
 * without the extra no page is loaded.
 */
package com.velvalix.drawanywhere.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/** Shows the page whose address arrives in the "loadURL" extra. */
class WebActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        intent.getStringExtra("loadURL")?.let { webView.loadUrl(it) }
    }
}
