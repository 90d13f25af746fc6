package ai.garrovio.tools.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** Dispatcher for tasks whose result comes later: network calls and other blocking work. */
val APP_DISPATCHERS_DELAYED_RESULT_TASK: CoroutineDispatcher = Dispatchers.IO

/** Scope for background network calls; one failing child does not cancel the others. */
val appSystemNetworkCallCoroutineScope = CoroutineScope(SupervisorJob() + APP_DISPATCHERS_DELAYED_RESULT_TASK)

object GarrovioExternalAPITimeouts {
    val EXTERNAL_API_TIMEOUT: Duration = 1.minutes
}
