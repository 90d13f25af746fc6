package ai.garrovio.tools.multithread

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Maps the elements on [dispatcher] with at most [parallelism] transforms running at once; keeps the order. */
suspend fun <T, R> Iterable<T>.mapParallel(
    dispatcher: CoroutineDispatcher,
    parallelism: Int,
    transform: suspend (T) -> R,
): List<R> {
    val permits = Semaphore(parallelism)
    return coroutineScope {
        map { async(dispatcher) { permits.withPermit { transform(it) } } }.awaitAll()
    }
}
