package ai.garrovio.types.datetime

/** An instant read from the system clock. */
class CurrentDateTime private constructor(
    /** Epoch milliseconds. */
    val dateTimeAsLong: Long,
) {
    companion object {
        fun now() = CurrentDateTime(System.currentTimeMillis())
    }
}
