/*
 * Turns job tags into job instances that get the SDK's MemCache; an unknown tag, a null MemCache
 * or a MemCacheMissingException all give null.
 */
package com.fenmetro.huesdk.jobs

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator
import com.fenmetro.huesdk.HueSDK
import com.fenmetro.huesdk.utils.MemCacheMissingException

class HueJobCreator: JobCreator {

    override fun create(tag: String): Job? {
        try {
            HueSDK.getMemCache()?.let {
                return when (tag) {
                    BridgePingJob.tag -> BridgePingJob(it)
                    CacheRefreshJob.tag -> CacheRefreshJob(it)
                    else -> null
                }
            }
        } catch (e: MemCacheMissingException) {}

        return null
    }

}
