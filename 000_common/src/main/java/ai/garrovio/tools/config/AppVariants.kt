package ai.garrovio.tools.config

/** Product variants built from the same code. */
enum class AppVariants {
    Tomat,
    Tabula,
}
