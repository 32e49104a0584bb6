package rx.bolts2

import bolts.Task
import io.reactivex.Single
import java.util.concurrent.CancellationException

/**
 * Stand-in for RxBolts2's RxTask, which no registry here serves: a Bolts Task as an RxJava Single.
 */
object RxTask {
    @JvmStatic
    fun <T : Any> single(task: Task<T>): Single<T> {
        return Single.create { emitter ->
            task.continueWith<Unit> {
                when {
                    it.isFaulted -> emitter.onError(it.error)
                    it.isCancelled -> emitter.onError(CancellationException())
                    else -> emitter.onSuccess(it.result)
                }
            }
        }
    }
}
