/*
 * Keeps the latest network type, data-saver flag, battery level and charging state in volatile
 * fields, and passes them to Rules whenever blocked is asked. follow stores the engine and reads
 * the current values once. It then registers a default-network callback and two receivers, which
 * update the fields and call engine.rulesChanged only when a reading actually changes. changed and
 * finished only call every function in the listener sets.
 */
package `fun`.elvodor.android.downloads

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

// Sensores reales del dispositivo tras Env; el motor solo consume estas lecturas.
class Phone(private val app: Context) : Engine.Env {
    private var engine: Engine? = null
    @Volatile private var saver = false
    /**
     * Until follow has run, the defaults are no network, full battery and charging, so blocked
     * reports "network".
     */
    @Volatile private var net = "none"
    @Volatile private var battery = 100
    @Volatile private var charging = true
    val listeners = CopyOnWriteArraySet<() -> Unit>()
    val finishers = CopyOnWriteArraySet<(Int) -> Unit>()

    override fun blocked(wifiOnly: Boolean, mobileOnce: Boolean) =
        Rules.blocked(net, saver, battery, charging, wifiOnly, mobileOnce)

    override fun net() = net

    override fun changed() { listeners.forEach { it() } }

    override fun finished(count: Int) { finishers.forEach { it(count) } }

    /**
     * A reading of 0 becomes null, so an unknown size is not taken for a full disk.
     */
    override fun freeSpace(dir: File): Long? = dir.usableSpace.takeIf { it > 0 }

    override fun totalSpace(dir: File): Long? = dir.totalSpace.takeIf { it > 0 }

    fun follow(e: Engine) {
        engine = e
        // Without a ConnectivityManager, nothing is registered and all readings keep their
        // defaults.
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        readNet(cm, cm.activeNetwork?.let { cm.getNetworkCapabilities(it) })
        saver = cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        // If the callback cannot be registered, the error is swallowed and net keeps the value
        // read just above.
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    if (readNet(cm, caps)) engine?.rulesChanged()
                }
                override fun onLost(network: Network) {
                    if (readNet(cm, null)) engine?.rulesChanged()
                }
            })
        } catch (_: Exception) {}
        // The battery broadcast is sticky, so registering returns the last intent. It is read at
        // once, which sets the battery fields without waiting for the next change.
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (readBattery(intent)) engine?.rulesChanged()
            }
        }, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)?.let { readBattery(it) }
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Comparing with the stored flag means rulesChanged fires only on a real toggle,
                // not on every broadcast.
                val on = cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                if (on != saver) { saver = on; engine?.rulesChanged() }
            }
        }, IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun readNet(cm: ConnectivityManager, given: NetworkCapabilities?): Boolean {
        // onLost passes null, so the active network is asked again. If another network is still
        // up, its state is used instead of "none".
        val caps = given ?: cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val now = when {
            // Example: internet and not metered gives "wifi", even off Wi-Fi. Internet that is
            // metered gives "mobile".
            caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> "none"
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) -> "wifi"
            else -> "mobile"
        }
        if (now == net) return false
        net = now
        return true
    }

    // Devuelve si cambia el estado de bateria baja sin cargar.
    private fun readBattery(i: Intent): Boolean {
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // The old low state is taken before the fields are overwritten, so the return value can
        // compare before and after.
        val lastLow = battery in 0..(Rules.LOW_BATTERY - 1) && !charging
        // Example: level 45 with scale 50 gives 90. A missing level or a scale of 0 counts as 100,
        // so a bad intent never reads as low.
        battery = if (level >= 0 && scale > 0) level * 100 / scale else 100
        charging = plugged != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        // Example: at 14 percent unplugged the state is low. Plugging in ends it and returns true.
        // A drop from 80 to 70 returns false.
        return (battery in 0..(Rules.LOW_BATTERY - 1) && !charging) != lastLow
    }
}
