// Stand-in for OpenAI's Responses API.
package standin

import io.ktor.server.routing.Route

fun Route.openAI(data: StandinData) {
}
