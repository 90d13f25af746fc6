// Stands in for the vendored OpenAI client's logging settings, over Ktor's client logging.
package ai.garrovio.ai.vendors.openai.service.internal.logging

import io.ktor.client.plugins.logging.LogLevel as KtorLogLevel
import io.ktor.client.plugins.logging.Logger as KtorLogger
import io.ktor.client.plugins.logging.DEFAULT

/** How much of each HTTP exchange is logged. */
enum class LogLevel(internal val ktor: KtorLogLevel) {
    /** Request and response lines, headers and bodies. */
    All(KtorLogLevel.ALL),
}

/** Where the log goes. */
enum class Logger(internal val ktor: KtorLogger) {
    /** The SLF4J logger of Ktor's HTTP client. */
    Default(KtorLogger.DEFAULT),
}
