package `fun`.elvodor.android.downloads

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

// foreground service that keeps the download engine running: a progress notice while there is work,
// and CPU and Wi-Fi locks while a download is active
class DownloadService : Service() {

  private lateinit var engine: Engine
  private var cpu: PowerManager.WakeLock? = null
  private var wifi: WifiManager.WifiLock? = null
  /**
   * Volatile so a change made on one thread is seen by update() running on another.
   */
  @Volatile private var foreground = false
  private var shownAt = 0L                       // when the progress notice was last posted
  private var shownWords: Notices.Words? = null   // what that notice showed

  private val changed: () -> Unit = { update() }
  private val finished: (Int) -> Unit = { n -> told(n) }

  override fun onCreate() {
    super.onCreate()
    engine = Downloads.engine(this)
    Notices.channel(this)     // notice channels, before the first notice
    Downloads.phone.listeners.add(changed)
    Downloads.phone.finishers.add(finished)
  }

  // handles a notice action, or releases the engine when started without one; then goes foreground
  override fun onStartCommand(intent: Intent?, flags: Int, id: Int): Int {
    // A sticky restart by the system delivers a null intent, which falls to release().
    when (intent?.action) {
      "fun.elvodor.android.downloads.PAUSE"  -> engine.pause(null)
      "fun.elvodor.android.downloads.RESUME" -> engine.resume(null)
      "fun.elvodor.android.downloads.CANCEL" -> {   // removes the active download
        // The remove runs on its own thread, so onStartCommand returns without waiting for it.
        Notices.words(engine.snapshot())?.activeId?.let { a ->
          Thread { engine.remove(listOf(a)) }.start()
        }
      }
      "fun.elvodor.android.downloads.MOBILE" -> engine.allowMobile()
      else       -> engine.release()
    }
    // If the system refuses foreground, the service stops and asks not to be restarted.
    if (!goForeground()) { stopSelf(); return START_NOT_STICKY }
    update()
    return START_STICKY
  }

  private fun goForeground(): Boolean {
    if (foreground) return true
    return try {
      // Before Q no type is passed; 0 means none.
      val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
      // Id 4201 is also the id update() posts to, so each update replaces this foreground notice.
      ServiceCompat.startForeground(this, 4201,
        Notices.progress(this, engine.snapshot()), type)
      foreground = true
      true
    } catch (_: Exception) { false }
  }

  private fun update() {
    if (!foreground) return
    val snap = engine.snapshot()
    // No work left: the locks go, the notice is removed and the service stops.
    if (!engine.hasWork()) { finish(); return }
    locks(Notices.words(snap)?.activeId != null)   // awake only while a download is active
    // the same words within a second are not posted again
    val next = Notices.words(snap)
    val now = System.currentTimeMillis()
    // For example, a notice with the same words posted 400 ms ago is skipped, but at 1000 ms it is
    // posted again.
    if (next?.title == shownWords?.title && next?.actions == shownWords?.actions &&
        next?.activeId == shownWords?.activeId && now - shownAt < 1000) return
    shownWords = next; shownAt = now
    try {
      NotificationManagerCompat.from(this)
        .notify(4201, Notices.progress(this, snap))
    } catch (_: SecurityException) {}   // no notification permission - the download goes on
  }

  private fun told(n: Int) {
    if (!engine.settings().optBoolean("notify", true)) return
    // Id 4202 is separate from the progress notice, so it stays after 4201 is removed; clearDone()
    // cancels it.
    try { NotificationManagerCompat.from(this).notify(4202, Notices.done(this, n)) }
    catch (_: SecurityException) {}
  }

  private fun locks(on: Boolean) {
    if (on) {
      if (cpu == null) {
        cpu = getSystemService(PowerManager::class.java)?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elvodor:downloads")?.apply {
          // Not reference-counted, so one release() frees it however many acquire() calls came
          // before.
          setReferenceCounted(false)
          // After an hour the lock lapses, and the next update() finds it not held and takes it
          // again.
          acquire(3_600_000L)
        }
      } else if (!cpu!!.isHeld) cpu!!.acquire(3_600_000L)
      if (wifi == null)
        wifi = (applicationContext.getSystemService(WifiManager::class.java))
          ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "elvodor:downloads")
          ?.apply { setReferenceCounted(false); acquire() }
    } else {
      if (cpu?.isHeld == true) cpu?.release()
      // Cleared so that the next locks(true) creates fresh locks.
      cpu = null
      if (wifi?.isHeld == true) wifi?.release()
      wifi = null
    }
  }

  private fun finish() {
    locks(false)
    // Cleared before stopping, so any later update() returns at once.
    foreground = false
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onTimeout(startId: Int, fgsType: Int) {
    engine.hold("system")        // foreground time ran out - the engine is held for the system
    finish()
  }

  override fun onDestroy() {
    // Unhooked so the engine's callbacks no longer reach a destroyed service.
    Downloads.phone.listeners.remove(changed)
    Downloads.phone.finishers.remove(finished)
    locks(false)
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    // only while there is something to do - a service with nothing left doesn't linger
    fun kick(c: Context) {
      if (Downloads.engine(c).hasWork())
        try { ContextCompat.startForegroundService(c, Intent(c, DownloadService::class.java)) }
        catch (_: Exception) {}   // not allowed to start from here
    }

    fun canNotify(c: Context) = NotificationManagerCompat.from(c).areNotificationsEnabled()

    // removes the completion notice
    fun clearDone(c: Context) {
      c.getSystemService(NotificationManager::class.java)?.cancel(4202)
    }
  }
}
