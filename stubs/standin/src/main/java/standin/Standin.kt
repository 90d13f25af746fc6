// Stand-in program for the outside services the library calls and that can't be had here:
// FusionAuth, Fivetran, OpenAI, LaunchDarkly and an enrichment provider. One server on one port,
// state in memory, speaking each service's wire format for exactly the calls the library makes.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import java.io.File

/** Usage: `standin PORT [DATA_DIR]`; DATA_DIR holds the seed files, else the bundled ones are used. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: error("usage: standin PORT [DATA_DIR]")
    val standin = startStandin(port, args.getOrNull(1)?.let(::File))
    println("Stand-in listening on ${standin.url}")
    Thread.currentThread().join()
}

/** A running stand-in; [url] ends with a slash. */
class Standin(private val server: EmbeddedServer<*, *>, val port: Int) {
    val url = "http://localhost:$port/"

    fun stop() = server.stop(100, 1000)
}

/** Seed and data files, read from [dir] when given, else from the bundled resources. */
class StandinData(private val dir: File?) {
    fun text(name: String): String =
        dir?.resolve(name)?.takeIf { it.exists() }?.readText()
            ?: StandinData::class.java.getResource("/standin/$name")?.readText()
            ?: error("no stand-in data file $name")
}

/** Answers with [body] as JSON text, as every stand-in service does. */
suspend fun ApplicationCall.json(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

/** Starts the stand-in on [port] (0 takes a free one) and returns once it listens. */
fun startStandin(port: Int = 0, dataDir: File? = null): Standin {
    val data = StandinData(dataDir)
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            launchDarkly(data)
            fusionAuth(data)
            fivetran(data)
            openAI(data)
            enrichment(data)
        }
    }.start(wait = false)
    return Standin(server, runBlocking { server.engine.resolvedConnectors().first().port })
}
