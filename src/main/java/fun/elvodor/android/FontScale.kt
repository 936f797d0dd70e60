package `fun`.elvodor.android

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Pins the WebView's text zoom to 100% and hands the system font scale to
 * the page as `window.elvodorFontScale`, through a document-start script
 * limited to the hosted origin.
 */
object FontScale {
    fun clean(scale: Float): String {
        // NaN, infinite, zero and negative scales fall back to 1.
        val value = if (scale.isFinite() && scale > 0f) scale else 1f
        // Rounded half-up to two places, then trailing zeros dropped: 1.3f gives "1.3", 1.0 gives
        // "1". toPlainString keeps 10 as "10", not "1E+1".
        return BigDecimal(value.toDouble())
            .setScale(2, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()
    }

    fun script(scale: Float): String = "window.elvodorFontScale=" + clean(scale) + ";"

    /**
     * Fixes the text zoom and, where the WebView supports document-start
     * scripts, installs the scale script for [origin]. Without that support
     * only the fixed text zoom applies.
     */
    fun apply(webView: WebView, scale: Float, origin: String) {
        // The zoom stays fixed at 100 even when the script below cannot be installed.
        webView.settings.textZoom = 100
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        try {
            WebViewCompat.addDocumentStartJavaScript(webView, script(scale), setOf(origin))
        } catch (_: IllegalArgumentException) {
            // Invalid origin rule: keep the fixed text zoom without the script.
        }
    }
}
