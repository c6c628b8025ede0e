/*
 * Periodic job that, when on a LAN, starts four sync commands (lights, groups, snapshots,
 * schedules) through MemCache, all sharing one CountDownLatch. A background thread then waits for
 * the latch and notifies MemCache of the update on the UI thread. The job returns SUCCESS at once,
 * without waiting for the sync.
 */
package com.fenmetro.huesdk.jobs

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.fenmetro.huesdk.MemCache
import com.fenmetro.huesdk.command.sync.SyncGroupsCommand
import com.fenmetro.huesdk.command.sync.SyncLightsCommand
import com.fenmetro.huesdk.command.sync.SyncSchedulesCommand
import com.fenmetro.huesdk.command.sync.SyncSnapshotsCommand
import com.fenmetro.huesdk.utils.Logger
import com.fenmetro.huesdk.utils.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.concurrent.CountDownLatch

class CacheRefreshJob(private val memCache: MemCache): Job() {

    companion object {
        val tag = "cache_refresh_job"
        /**
         * Sets the latch count. The latch opens only after this many countDown calls, so it must
         * match the number of commands started in onRunJob.
         */
        private val syncTypeCount = 4

        fun createJob(delay: Long): JobRequest {
            return JobRequest.Builder(tag)
                    .setPeriodic(delay)
                    .build()
        }
    }

    private val logger = Logger.create(CacheRefreshJob::class.java)

    override fun onRunJob(params: Params): Result {
        logger.debug("Refreshing cache")
        if (Utils.isConnectedToLAN(context)) {
            val countDownLatch = CountDownLatch(syncTypeCount)
            memCache.runCommand(SyncLightsCommand(memCache, countDownLatch))
            memCache.runCommand(SyncGroupsCommand(memCache, countDownLatch))
            memCache.runCommand(SyncSnapshotsCommand(memCache, countDownLatch))
            memCache.runCommand(SyncSchedulesCommand(memCache, countDownLatch))
            doAsync {
                // If any command never counts down, this background thread blocks forever and no
                // notification is sent.
                countDownLatch.await()
                logger.debug("Cache refresh finished")
                uiThread {
                    memCache.notifyCacheUpdate()
                }
            }
        }
        return Result.SUCCESS
    }

}
