package ai.garrovio.tools.config

/** Release channel of the app, from the least to the most stable. */
enum class AppChannel {
    DEV,
    CANARY,
    BETA,
    NIGHTLY,
    LATEST,
}
