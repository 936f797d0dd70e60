/*
 * Runs the notice checks from JobScheduler through two periodic jobs that share one lazily built
 * NoticeCheck. The TICK_ID job calls alive() with no network requirement, and the ID job calls
 * run() only when some network is available. Both repeat every 30 minutes with a 10-minute flex
 * and are persisted across reboots. schedule() adds whichever job is missing and notifies the
 * check once the network job has been accepted, while cancel() removes both.
 */
package `fun`.elvodor.android.notices

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import `fun`.elvodor.android.SecretBox
import `fun`.elvodor.android.Sessions
import java.io.File

/// Фоновое задание уведомлений: TICK_ID — отметка «жив», ID — опрос при наличии сети.
class NoticeJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        val beat = params.jobId == TICK_ID
        Thread {
            try {
                if (beat) check(applicationContext).alive() else check(applicationContext).run()
            } catch (_: Exception) {
            } finally {
                // jobFinished вызываем всегда, даже после ошибки.
                jobFinished(params, false)
            }
        }.start()
        // True tells the scheduler the work continues on the thread, which must call jobFinished;
        // passing false there asks for no retry.
        return true
    }

    /**
     * True asks the scheduler to reschedule a job that was stopped before it finished.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        const val ID = 4310
        const val TICK_ID = 4311

        private const val EVERY_MS = 30L * 60_000
        private const val FLEX_MS = 10L * 60_000

        @Volatile
        private var one: NoticeCheck? = null

        /**
         * Double-checked locking on the volatile field builds one NoticeCheck per process, always
         * from the application context.
         */
        fun check(c: Context): NoticeCheck = one ?: synchronized(this) {
            one ?: run {
                val app = c.applicationContext
                // bootAt yields the wall-clock time of boot, e.g. now 1,000,000 ms minus 400,000 ms
                // since boot gives 600,000.
                NoticeCheck(
                    File(app.filesDir, "notices"),
                    SecretBox(app, "pulse.bin"),
                    HttpGet(app),
                    AndroidShade(app),
                    { EngineQueue(app) },
                    { Sessions.allowedBase(it, false) },
                    bootAt = { System.currentTimeMillis() - SystemClock.elapsedRealtime() },
                    front = { NoticesPlugin.inFront },
                ).also { one = it }
            }
        }

        /// Ставит оба периодических задания, если их ещё нет в планировщике.
        fun schedule(c: Context) {
            val js = c.getSystemService(JobScheduler::class.java) ?: return
            // The tick job has no network constraint, so it can also run offline.
            if (js.getPendingJob(TICK_ID) == null) {
                try {
                    js.schedule(
                        JobInfo.Builder(TICK_ID, ComponentName(c, NoticeJob::class.java))
                            .setPeriodic(EVERY_MS, FLEX_MS)
                            .setPersisted(true)
                            .build(),
                    )
                } catch (_: Exception) {
                }
            }
            // An already pending network job returns here, so the check's scheduled() is called
            // only when this call actually schedules the job.
            if (js.getPendingJob(ID) != null) return
            val job = JobInfo.Builder(ID, ComponentName(c, NoticeJob::class.java))
                .setPeriodic(EVERY_MS, FLEX_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build()
            try {
                if (js.schedule(job) == JobScheduler.RESULT_SUCCESS) check(c).scheduled()
            } catch (_: Exception) {
            }
        }

        /**
         * Reports only the network job; the tick job is not consulted.
         */
        fun scheduled(c: Context): Boolean =
            c.getSystemService(JobScheduler::class.java)?.getPendingJob(ID) != null

        fun cancel(c: Context) {
            val js = c.getSystemService(JobScheduler::class.java) ?: return
            js.cancel(ID)
            js.cancel(TICK_ID)
        }
    }
}
