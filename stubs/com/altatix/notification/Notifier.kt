// Stand-in for the host program's notifications: a piece of work begun, then done, cancelled or failed.
package com.altatix.notification

import kotlin.coroutines.cancellation.CancellationException

/** A piece of work the host shows while it runs. */
data class Work(val id: String, val title: String, val workspace: String)

data class FailureReason(val message: String) {
    companion object {
        fun of(e: Throwable) = FailureReason(e.message ?: e.javaClass.simpleName)
    }
}

interface Notifier {
    /** One begun piece of work; exactly one of its members ends it. */
    interface Job {
        fun done(message: String)
        fun cancelled()
        fun failed(reason: FailureReason)
    }

    fun begin(work: Work): Job

    companion object {
        /** Shows nothing. */
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work) = object : Job {
                override fun done(message: String) = Unit
                override fun cancelled() = Unit
                override fun failed(reason: FailureReason) = Unit
            }
        }
    }
}

/** Runs [block] as [work], ending the job with [message] of its result, or as cancelled or failed. */
suspend fun <T> Notifier.during(work: Work, message: (T) -> String, block: suspend () -> T): T {
    val job = begin(work)
    val result = try {
        block()
    } catch (e: CancellationException) {
        job.cancelled()
        throw e
    } catch (e: Throwable) {
        job.failed(FailureReason.of(e))
        throw e
    }
    job.done(message(result))
    return result
}
