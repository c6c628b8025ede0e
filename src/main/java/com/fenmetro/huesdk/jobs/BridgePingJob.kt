/*
 * Periodic background job that works out which cached bridges are reachable and records their
 * serial numbers as the active set. On a LAN it keeps the cached bridges that match the current
 * SSID and loads each one's data in parallel. It keeps only bridges whose reported serial number
 * matches the stored one. If any bridge fails, it runs a network search to refresh stored IP
 * addresses. Off the LAN it clears the active set. Bridge objects are changed in place and saved
 * back through the cache that the shared MemCache provides.
 */
package com.fenmetro.huesdk.jobs

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.fenmetro.huesdk.MemCache
import com.fenmetro.huesdk.cache.HueCache
import com.fenmetro.huesdk.data.bridge.BridgeData
import com.fenmetro.huesdk.data.bridge.BridgeSearchResult
import com.fenmetro.huesdk.utils.BridgeDiscoveryTools
import com.fenmetro.huesdk.utils.Logger
import com.fenmetro.huesdk.utils.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import org.jetbrains.anko.uiThread
import rx.Observable
import java.util.concurrent.Future

class BridgePingJob(private val memCache: MemCache): Job() {

    companion object {
        val tag = "bridge_ping_job"

        fun createJob(delay: Long): JobRequest {
            return JobRequest.Builder(tag)
                    .setPeriodic(delay)
                    .build()
        }
    }

    private val logger = Logger.create(BridgePingJob::class.java)

    override fun onRunJob(params: Params): Result {
        if (Utils.isConnectedToLAN(context)) {
            logger.debug("Pinging bridges")
            doAsync {
                val bridgesOnNetwork = bridgesOnNetwork()
                val connectedBridges = connectToBridges(bridgesOnNetwork)
                // If any bridge failed to answer, the search below may store a new IP for it, but
                // the active list set next holds only the bridges that answered in this run.
                if (connectedBridges.size != bridgesOnNetwork.size) {
                    updateBridgeIPs()
                }
                cache.setActiveBridges(connectedBridges.map { it.serialNumber })
                uiThread {
                    logger.debug("Bridge ping finished")
                    memCache.notifyBridgePingFinished()
                }
            }
        } else {
            doAsync {
                cache.setActiveBridges(listOf())
            }
        }

        return Result.SUCCESS
    }

    internal fun bridgesOnNetwork() : List<BridgeData> {
        val currentSSID = Utils.getCurrentSSID(context)

        // A bridge passes if the device SSID is unknown, the bridge has no stored SSID, or the two
        // are equal; on network "home", bridges with ssid "home" or null stay and "office" is
        // dropped.
        return cache.bridges.filter {
            currentSSID?.let { ssid ->
                it.ssid?.let { s ->
                    s == ssid
                } ?: true
            } ?: true
        }
    }

    internal fun connectToBridges(bridgesOnNetwork: List<BridgeData>) : List<BridgeData> {
        // Every request is started by the map before any get() runs, so the bridges are queried
        // together; exceptions and null results are both dropped.
        return bridgesOnNetwork.map { connectToBridge(it) }.mapNotNull {
            try {
                it.get()
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun connectToBridge(bridge: BridgeData) : Future<BridgeData?> {
        return doAsyncResult {
            return@doAsyncResult BridgeDiscoveryTools.loadBridgeData(bridge.ipAddress)?.let { data ->
                if (!Utils.isStringEmpty(data.serialNumber) && bridge.serialNumber == data.serialNumber) {
                    var modified = false
                    if (data.friendlyName != bridge.friendlyName) {
                        bridge.friendlyName = data.friendlyName
                        modified = true
                    }

                    if (bridge.ssid == null) {
                        bridge.ssid = Utils.getCurrentSSID(context)
                        modified = true
                    }

                    // Saves only when the friendly name changed or a missing SSID was filled in.
                    if (modified) {
                        cache.saveBridge(bridge)
                    }

                    return@let bridge
                }

                null
            }
        }
    }

    internal fun updateBridgeIPs() {
        BridgeDiscoveryTools.search(8)
                .flatMap { loadBridgeData(it) }
                .subscribe {
                    it?.let { data ->
                        cache.getBridgeBySerial(data.serialNumber)?.let { bridge ->
                            if (data.ipAddress != bridge.ipAddress) {
                                bridge.ipAddress = data.ipAddress
                                cache.saveBridge(bridge)
                            }
                        }
                    }
                }
    }

    /**
     * Load errors become null so that one failing address does not end the search stream; any
     * loaded data is stamped with the IP it was found at.
     */
    private fun loadBridgeData(searchResult: BridgeSearchResult): Observable<BridgeData?> {
        return Observable.fromCallable({
            try {
                BridgeDiscoveryTools.loadBridgeData(searchResult.ipAddress)
            } catch (e: Exception) {
                null
            }
        }).map {
            it?.let {
                it.ipAddress = searchResult.ipAddress
            }
            it
        }
    }

    /**
     * Fetched from memCache on each access rather than stored in the job.
     */
    val cache: HueCache
        get() = memCache.getCache()

}
