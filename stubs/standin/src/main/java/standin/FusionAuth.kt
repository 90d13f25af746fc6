// Stand-in for FusionAuth's sign-in and user API.
package standin

import io.ktor.server.routing.Route

fun Route.fusionAuth(data: StandinData) {
}
