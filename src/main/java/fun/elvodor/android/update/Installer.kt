package `fun`.elvodor.android.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File

/**
 * Установка через PackageInstaller.
 *
 * Это НЕ тихая установка: листок подтверждения покажет сама система
 * (через наш [InstallReceiver]).
 */
object Installer {

    private const val ACTION = "fun.elvodor.android.update.INSTALL_STATUS"

    /** Можно ли уже ставить без похода в настройки. */
    fun allowed(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /**
     * Настройка «разрешить из этого источника» для нашего приложения.
     *
     * false — не открылось (нет Activity под интент).
     */
    fun openAllowPage(context: Context): Boolean {
        // The package: URI opens the setting for this app rather than the general list.
        val i = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(i)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Поставить лежащий на диске APK. Возвращает, ушла ли установка в работу.
     * Что вышло в итоге — придёт позже, в [InstallReceiver]; этот же успех лишь
     * значит, что сессия зафиксирована.
     */
    fun install(context: Context, apk: File): Boolean {
        val installer = context.packageManager.packageInstaller
        // Бросаем свои прежние сессии, чтобы они не копились.
        for (info in installer.mySessions) {
            // Each abandon is tried on its own, so one failure does not stop the rest.
            try {
                installer.abandonSession(info.sessionId)
            } catch (e: Exception) {
            }
        }
        return try {
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply {
                setAppPackageName(context.packageName)
                // The declared size lets the system check free space before the copy.
                setSize(apk.length())
                setInstallReason(PackageManager.INSTALL_REASON_USER)
            }
            // If anything after createSession throws, false is returned and the session stays open
            // until the next install abandons it.
            val id = installer.createSession(params)
            installer.openSession(id).use { session ->
                session.openWrite("elvodor.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out, 64 * 1024) }
                    // Calls fsync before commit so the written bytes are durable when the system
                    // reads the session.
                    session.fsync(out)
                }
                // Explicit-интент и id сессии в requestCode.
                // FLAG_MUTABLE ставится только с API 31.
                val pending = PendingIntent.getBroadcast(
                    context,
                    id,
                    Intent(context, InstallReceiver::class.java)
                        .setAction(ACTION)
                        .setPackage(context.packageName),
                    (if (Build.VERSION.SDK_INT >= 31)
                        PendingIntent.FLAG_MUTABLE else 0) or
                        PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // The system fills status extras into this mutable PendingIntent. requestCode is
                // the session id, so sessions never share one.
                session.commit(pending.intentSender)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
