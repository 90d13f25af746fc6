// Stand-in for Fivetran's REST API.
package standin

import io.ktor.server.routing.Route

fun Route.fivetran(data: StandinData) {
}
