/*
 * Keeps a HueCache and drives its refresh: bridge pings and cache refreshes are scheduled as
 * JobManager jobs, either once or repeatedly by Runnables that repost themselves on one Handler. A
 * command first runs its onPreExecute in a background AsyncTask. Back on the main thread, it
 * notifies cache listeners if the cache changed and is then added to the CommandQueue. The command
 * sender starts in init and is stopped in finalize along with both repeating tasks. Cache update
 * notifications are dropped while a command is running.
 */
package com.fenmetro.huesdk

import android.content.Context
import android.os.AsyncTask
import android.os.Handler

import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.fenmetro.huesdk.cache.CacheUpdateListener
import com.fenmetro.huesdk.cache.HueCache
import com.fenmetro.huesdk.command.CommandQueue
import com.fenmetro.huesdk.command.HueCommand
import com.fenmetro.huesdk.data.bridge.BridgeData
import com.fenmetro.huesdk.jobs.BridgePingJob
import com.fenmetro.huesdk.jobs.CacheRefreshJob
import com.fenmetro.huesdk.utils.HuePropertiesWrapper
import com.fenmetro.huesdk.utils.Logger

class MemCache constructor(private val context: Context) {

    private val logger: Logger = Logger.create(MemCache::class.java)

    private val cache: HueCache = HueCache(context)
    private val jobManager: JobManager = JobManager.create(context)

    /**
     * Handler() binds to the Looper of the constructing thread, so MemCache must be created on a
     * thread that has one; both repeating tasks and the command queue post to it.
     */
    private val repeatingTaskHandler: Handler = Handler()
    /**
     * Read from assets at construction; context.assets.open throws IOException if the file is
     * absent.
     */
    val configuration: HuePropertiesWrapper = HuePropertiesWrapper(context.assets.open("sdkConfig.properties"))
    val commandQueue: CommandQueue = CommandQueue(repeatingTaskHandler, configuration)
    val cacheUpdateListeners: ArrayList<CacheUpdateListener> = arrayListOf()
    /**
     * Only the most recently started task is kept, and only that one is removed by the matching
     * stop method.
     */
    private var bridgePingTask: BridgePingTask? = null
    private var cacheRefreshTask: CacheRefreshTask? = null
    var bridgePingFinishedListener: BridgePingFinishedListener? = null

    init {
        commandQueue.startCommandSender()
    }

    fun getActiveBridges(): List<BridgeData> = cache.activeBridges

    fun getActiveBridgeSerials(): Array<String> = cache.activeBridges.map { it.serialNumber }.toTypedArray()

    /**
     * The job runs as soon as JobManager allows, with no delay.
     */
    fun refreshActiveBridges() {
        JobRequest.Builder(BridgePingJob.tag)
                .startNow()
                .build()
                .schedule()
    }

    private fun requestCacheUpdate() {
        JobRequest.Builder(CacheRefreshJob.tag)
                .startNow()
                .build()
                .schedule()
    }

    /**
     * The cache refresh is requested whether or not a listener is set.
     */
    fun notifyBridgePingFinished() {
        logger.debug("myHash: %s", hashCode())
        // Copied to a local val so the mutable property can be smart-cast to non-null.
        val listener = bridgePingFinishedListener
        if (listener != null) {
            listener.onFinish(getActiveBridges())
        }

        requestCacheUpdate()
    }

    fun notifyCacheUpdate() {
        // Listeners are not notified while a command is still being sent
        if (!commandQueue.isCommandRunning()) {
            // Iterating a copy lets a listener add or remove listeners during its callback without
            // a ConcurrentModificationException.
            for (listener in cacheUpdateListeners.toList()) {
                listener.onCacheUpdated()
            }
        } else {
            logger.debug("Dropping cache update notification")
        }
    }

    fun <R, PR> runCommand(command: HueCommand<R, PR>) {
        // A new AsyncTask is built for each call because an AsyncTask instance can be executed
        // only once.
        CommandRunnerTask(command).execute()
    }


    /**
     * The first run is posted immediately; later runs follow every delay milliseconds until
     * stopCacheRefresh.
     */
    fun startCacheRefresh(delay: Long) {
        val task = CacheRefreshTask(repeatingTaskHandler, delay)
        cacheRefreshTask = task
        repeatingTaskHandler.post(task)
    }

    fun stopCacheRefresh() {
        val task = cacheRefreshTask
        if (task != null) {
            repeatingTaskHandler.removeCallbacks(task)
        }
    }

    fun startBridgePing(delay: Long) {
        val task = BridgePingTask(repeatingTaskHandler, delay)
        bridgePingTask = task
        repeatingTaskHandler.post(task)
    }

    fun stopBridgePing() {
        val task = bridgePingTask
        if (task != null) {
            repeatingTaskHandler.removeCallbacks(task)
        }
    }


    fun finalize() {
        commandQueue.stopCommandSender()
        stopCacheRefresh()
        stopBridgePing()
    }

    inner class BridgePingTask(private val handler: Handler, private val delay: Long) : Runnable {
        override fun run() {
            refreshActiveBridges()
            // Reposting itself keeps pings repeating, e.g. with delay 30000 every 30 s, until
            // stopBridgePing removes the pending callback.
            handler.postDelayed(this, delay)
        }
    }

    inner class CommandRunnerTask<P, PR>(val command: HueCommand<P, PR>) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void): Boolean {
            // Runs off the main thread; the returned flag tells onPostExecute whether the cache
            // changed.
            val cacheUpdated = command.onPreExecute()
            return cacheUpdated
        }

        override fun onPostExecute(cacheUpdated: Boolean) {
            super.onPostExecute(cacheUpdated)
            if (cacheUpdated) {
                notifyCacheUpdate()
            }
            // The command is queued on the main thread after any notification, whether or not the
            // cache changed.
            commandQueue.addCommand(command)
        }
    }

    inner class CacheRefreshTask(private val handler: Handler, private val delay: Long) : Runnable {
        override fun run() {
            requestCacheUpdate()
            handler.postDelayed(this, delay)
        }
    }

    fun getCache(): HueCache {
        return cache
    }

    fun getContext(): Context {
        return context
    }

    fun getJobManager(): JobManager = jobManager
}
