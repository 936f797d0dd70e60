/*
 * Turns PackageInstaller status broadcasts into a single call to installed on the Updates
 * instance: null for success, or a Fail value. When the user must confirm, it opens the system
 * confirmation screen instead and reports Fail.INSTALL only if that screen is missing or cannot
 * start.
 */
package `fun`.elvodor.android.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Принимает ответ PackageInstaller'а и передаёт исход в Updater.
 *
 * На STATUS_PENDING_USER_ACTION открывает лист подтверждения системы.
 */
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val u = Updates.get(context)
        // A broadcast without a status counts as STATUS_FAILURE and falls through to Fail.INSTALL.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra overload exists only from API 33.
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (confirm == null) {
                    u.installed(Fail.INSTALL)
                    return
                }
                try {
                    // A receiver has no activity task of its own, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    u.installed(Fail.INSTALL)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> u.installed(null)
            PackageInstaller.STATUS_FAILURE_ABORTED -> u.installed(Fail.ABORTED)
            PackageInstaller.STATUS_FAILURE_BLOCKED -> u.installed(Fail.BLOCKED)
            PackageInstaller.STATUS_FAILURE_CONFLICT -> u.installed(Fail.CONFLICT)
            // An invalid package is reported as Fail.CHECKSUM.
            PackageInstaller.STATUS_FAILURE_INVALID -> u.installed(Fail.CHECKSUM)
            PackageInstaller.STATUS_FAILURE_STORAGE -> u.installed(Fail.SPACE)
            else -> u.installed(Fail.INSTALL)
        }
    }
}
