/*
 * Tests the ElvodorUpdate plugin through MainActivity's bridge, and tests InstallReceiver
 * directly, against a signed feed that Fixture serves. setUp serves the feed, clears Updates'
 * private one field by reflection, takes the Updater from Updates.get and sets its keys field to
 * the test's generated key so the feed's signature verifies. tearDown clears the field again and
 * stops serving, so every test starts from the same served feed and a cleared field. The tests
 * cover the check and status answers, the case where the installed package is already the latest,
 * the hand-off to PackageInstaller, and how each install status maps to a phase and failure.
 */
package `fun`.elvodor.android.update

import android.content.Intent
import android.content.pm.PackageInstaller
import com.getcapacitor.JSObject
import `fun`.elvodor.android.MainActivity
import `fun`.elvodor.android.downloads.ask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var updater: Updater

    /**
     * Writes the private static field one of Updates through reflection; passing null as the
     * receiver works because the field is static.
     */
    private fun plant(u: Updater?) =
        Updates::class.java.getDeclaredField("one").apply { isAccessible = true }.set(null, u)

    /** The process's one Updater as the app makes it, trusting the test's key, against the stub server. */
    @Before fun setUp() {
        // The feed is served before Updates.get, so the updater's first check finds a release.
        Fixture.serve(Fixture.feed())
        plant(null)
        updater = Updates.get(app)
        // Replaces the trusted keys with only Fixture.key, the freshly generated key that signed
        // the feed, otherwise the signature would not verify.
        Updater::class.java.getDeclaredField("keys").apply { isAccessible = true }.set(updater, listOf(Fixture.key))
    }

    @After fun tearDown() {
        plant(null)
        Fixture.serve(null)
    }

    /**
     * Calls the ElvodorUpdate plugin with bridge.ask's default options.
     */
    private fun MainActivity.ask(method: String): JSObject = bridge!!.ask(method, plugin = "ElvodorUpdate")

    @Test
    fun statusAndCheckAnswerTheWholeState() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The served feed announces 2.3.0, so check answers phase available, with the release
        // under available.
        val checked = activity.ask("check")
        assertEquals("available", checked.getString("phase"))
        assertEquals("2.3.0", checked.getJSONObject("available").getString("version"))
        val status = activity.ask("status")
        // status returns the very JSON that check answered, compared as strings, and the loop
        // below requires every listed field to be present.
        assertEquals(checked.toString(), status.toString())
        for (key in listOf("channel", "version", "build", "done", "total", "need", "canInstall", "checkedAt")) {
            assertTrue(key, status.has(key))
        }
    }

    @Test
    fun theInstalledPackageIsTheLatest() {
        val pkg = app.packageManager.getPackageInfo(app.packageName, 0)
        // Re-serves the feed with the installed package's own versionName and longVersionCode, so
        // check answers latest and status reports those two values.
        Fixture.serve(Fixture.feed(version = pkg.versionName!!, code = pkg.longVersionCode))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("latest", activity.ask("check").getString("phase"))
        val status = activity.ask("status")
        assertEquals(pkg.versionName to pkg.longVersionCode, status.getString("version") to status.getLong("build"))
    }

    @Test
    fun installHandsTheVerifiedApkToPackageInstaller() {
        // The release is checked and downloaded on the test's updater before the activity exists,
        // so install finds a verified apk.
        updater.check()
        updater.download()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the shadow package manager allow package installs, which the answer reports as
        // canInstall true.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val answer = activity.ask("install")
        assertEquals("installing", answer.getString("phase"))
        assertTrue(answer.getBoolean("canInstall"))
        // Exactly one install session exists, and it belongs to this app's package.
        val session = activity.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
    }

    @Test
    fun installReceiverMapsEachStatus() {
        updater.check()
        updater.download()
        // after puts the updater back into installing, builds a receiver intent carrying the
        // optional status and confirmation intent, runs InstallReceiver on it and returns the
        // resulting state.
        fun after(status: Int?, confirm: Intent? = null): State {
            updater.installing()
            val answer = Intent()
            status?.let { answer.putExtra(PackageInstaller.EXTRA_STATUS, it) }
            confirm?.let { answer.putExtra(Intent.EXTRA_INTENT, it) }
            InstallReceiver().onReceive(app, answer)
            return updater.state
        }
        // Failures keep the verified apk for another try.
        mapOf(
            PackageInstaller.STATUS_FAILURE_ABORTED to Fail.ABORTED,
            PackageInstaller.STATUS_FAILURE_BLOCKED to Fail.BLOCKED,
            PackageInstaller.STATUS_FAILURE_CONFLICT to Fail.CONFLICT,
            PackageInstaller.STATUS_FAILURE_STORAGE to Fail.SPACE,
            PackageInstaller.STATUS_FAILURE to Fail.INSTALL,
            PackageInstaller.STATUS_PENDING_USER_ACTION to Fail.INSTALL,
            null to Fail.INSTALL,
        ).forEach { (status, fail) -> assertEquals(Phase.READY to fail, after(status).let { it.phase to it.fail }) }
        // PENDING_USER_ACTION starts the system's confirmation; success stays INSTALLING.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // PENDING_USER_ACTION with a confirmation intent keeps the phase INSTALLING and starts
        // that intent as an activity, which the next line checks by its action.
        assertEquals(Phase.INSTALLING, after(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm).phase)
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // STATUS_SUCCESS leaves the phase INSTALLING with no failure.
        assertEquals(Phase.INSTALLING to null, after(PackageInstaller.STATUS_SUCCESS).let { it.phase to it.fail })
        // An invalid package drops the apk: it must be downloaded again.
        updater.installed(Fail.ABORTED)
        // STATUS_FAILURE_INVALID drops back to AVAILABLE with CHECKSUM instead of READY.
        assertEquals(Phase.AVAILABLE to Fail.CHECKSUM, after(PackageInstaller.STATUS_FAILURE_INVALID).let { it.phase to it.fail })
        // No verified apk remains after that failure.
        assertNull(updater.ready())
    }
}
