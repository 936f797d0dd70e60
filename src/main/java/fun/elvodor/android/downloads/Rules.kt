package `fun`.elvodor.android.downloads

// Decide si se puede descargar ahora.
object Rules {
    const val LOW_BATTERY = 15

    // Motivo del bloqueo, o null si se puede descargar.
    fun blocked(net: String, saver: Boolean, battery: Int, charging: Boolean, wifiOnly: Boolean, mobileOnce: Boolean): String? = when {
        net == "none" -> "network"
        battery in 0..<LOW_BATTERY && !charging -> "battery"
        net == "mobile" && saver -> "saver"
        net == "mobile" && wifiOnly && !mobileOnce -> "wifi"
        else -> null
    }
}
