// Stand-in for an enrichment provider's autocomplete API.
package standin

import io.ktor.server.routing.Route

fun Route.enrichment(data: StandinData) {
}
