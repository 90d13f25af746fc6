package ai.garrovio.tools.lifetime

/**
 * Scope of the resources a caller owns: actions registered while it is alive run once, in order,
 * when the caller terminates it.
 */
class Lifetime {
    private val actions = mutableListOf<() -> Unit>()
    private var terminated = false

    /** Registers [action] to run at termination; does nothing once the lifetime has ended. */
    fun onTerminationIfAlive(action: () -> Unit) {
        synchronized(actions) { if (!terminated) actions += action }
    }

    fun terminate() {
        val toRun = synchronized(actions) {
            if (terminated) return
            terminated = true
            actions.toList().also { actions.clear() }
        }
        toRun.forEach { it() }
    }
}
