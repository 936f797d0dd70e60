/*
 * Finds the Chromium version of the system WebView and shows an update screen when its major
 * number is under FLOOR. The version comes from the default user agent, or from the provider
 * package's versionName through WebViewVersion. below returns that version only when the major
 * number is known and too low; a caller can pass the result to show, which replaces the Activity's
 * content with a title, an explanation and a store button. The user agent is cached after its
 * first successful read, while the provider package is looked up again on every call.
 */
package `fun`.elvodor.android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Gates the app on a minimum WebView (Chromium) major version.
 *
 * Below the floor the Activity content is swapped for an update screen.
 */
object WebViewFloor {

    /** Minimum supported major version. */
    const val FLOOR = 111

    private const val APPGALLERY = ""
    private const val HUAWEI = ""
    private const val MARKET = "market://details?id=com.google.android.webview"
    private const val RUSTORE = "https://www.rustore.ru/catalog/app/com.google.android.webview"

    /**
     * Stays null after a failed read, so the next call tries again; concurrent first calls may
     * each query and write it.
     */
    @Volatile
    private var agent: String? = null

    /**
     * Any exception gives null, which makes WebViewVersion.chromium fall back to the provider
     * package's versionName.
     */
    private fun userAgent(context: Context): String? = agent ?: try {
        agent = WebSettings.getDefaultUserAgent(context)
        agent
    } catch (_: Exception) { null }

    /**
     * Any exception gives null, so version and providerName then work with a null package name and
     * versionName.
     */
    private fun provider(): PackageInfo? = try {
        WebView.getCurrentWebViewPackage()
    } catch (_: Exception) { null }

    /**
     * Gives 0 when no version was found: "" has no number before a dot, so WebViewVersion.major
     * falls back to 0.
     */
    fun major(context: Context): Int = WebViewVersion.major(version(context))

    fun version(context: Context): String {
        val pkg = provider()
        return WebViewVersion.chromium(userAgent(context), pkg?.packageName, pkg?.versionName)
    }

    /** Package and version of the WebView provider that renders the content. */
    fun providerName(): String {
        val pkg = provider()
        return WebViewVersion.provider(pkg?.packageName, pkg?.versionName)
    }

    fun below(context: Context): String? {
        val version = version(context)
        val major = WebViewVersion.major(version)
        // "110.0.5481.153" has major 110, which is inside 1..110, so it is returned; "111.0.1"
        // gives null. An unknown version has major 0, so it never triggers the screen.
        return if (major in 1..<FLOOR) version else null
    }

    /** Swaps the Activity content for the update screen. */
    fun show(activity: Activity, found: String) {
        // This comparison chooses the body text, the button label and the order of store links.
        val huawei = provider()?.packageName == HUAWEI
        // Converts dp to pixels for this display and truncates to a whole number.
        fun dp(value: Int): Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            activity.resources.displayMetrics,
        ).toInt()

        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(activity.getColor(R.color.elvodor_chrome))
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }
        column.addView(TextView(activity).apply {
            text = activity.getString(R.string.floor_title)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            typeface = Typeface.DEFAULT_BOLD
        })
        column.addView(TextView(activity).apply {
            // FLOOR and found are the format arguments in that order, so both string resources
            // need two matching placeholders.
            text = activity.getString(
                if (huawei) R.string.floor_body_huawei else R.string.floor_body,
                FLOOR,
                found,
            )
            setTextColor(activity.getColor(R.color.elvodor_accent))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setLineSpacing(0f, 1.3f)
            setPadding(0, dp(12), 0, dp(24))
        })
        column.addView(Button(activity).apply {
            text = activity.getString(
                if (huawei) R.string.floor_update_huawei else R.string.floor_update,
            )
            isAllCaps = false
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            minHeight = dp(52)
            // Both gradient stops use the same colour, so the fill is solid and the drawable
            // mainly supplies the rounded corners.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(activity.getColor(R.color.elvodor_accent), activity.getColor(R.color.elvodor_accent)),
            ).also { it.cornerRadius = dp(4).toFloat() }
            setOnClickListener { open(activity, huawei) }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        activity.setContentView(column)
    }

    /** Opens the first store that can handle the link; Huawei tries AppGallery first. */
    private fun open(activity: Activity, huawei: Boolean) {
        // The links are tried in list order, and only the huawei case adds APPGALLERY at the
        // front.
        val targets = if (huawei) listOf(APPGALLERY, RUSTORE, MARKET) else listOf(RUSTORE, MARKET)
        for (url in targets) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                // Stops at the first link some app can open. If every link throws, nothing opens
                // and the update screen stays.
                break
            } catch (_: ActivityNotFoundException) {
                // Take the next installer along the chain.
            }
        }
    }
}
