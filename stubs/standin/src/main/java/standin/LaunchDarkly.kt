// Stand-in for LaunchDarkly's SDK polling endpoint.
package standin

import io.ktor.server.routing.Route

fun Route.launchDarkly(data: StandinData) {
}
