package ai.garrovio.tools.config

/** Where the app runs: as a cloud service or as a desktop app. */
enum class AppClientType {
    CLOUD,
    DESKTOP,
}
