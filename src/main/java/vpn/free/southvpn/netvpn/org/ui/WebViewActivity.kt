/*
 * Reads the title and url extras that open sets, and loads the page in its WebView.
 */
package vpn.free.southvpn.netvpn.org.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient
import vpn.free.southvpn.netvpn.org.databinding.ActivityWebViewBinding

// Shows one web page under a title, with a back control.
class WebViewActivity : SuperActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvBack.setOnClickListener { finish() }
        binding.tvTitle.text = intent.getStringExtra("title")
        binding.webView.settings.javaScriptEnabled = true
        // Without a WebViewClient, a tapped link would open an outside browser; with it the link
        // loads here.
        binding.webView.webViewClient = WebViewClient()
        // A missing url loads an empty string.
        binding.webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    companion object {
        /**
         * Callers such as PayActivity use this, so the extra names match what onCreate reads.
         */
        fun open(context: Context, title: String, url: String) {
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra("title", title).putExtra("url", url))
        }
    }
}
