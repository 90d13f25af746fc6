package ai.garrovio.backend.common.tools.idgenerator

import kotlin.random.Random

/**
 * Readable random ids such as "brave_otter_4821": lowercase letters, digits and underscores,
 * starting with a letter, so they serve as schema or table names.
 */
class MeaningfulIdsGenerator(private val random: Random = Random.Default) {
    fun generateId(): String =
        "${ADJECTIVES.random(random)}_${NOUNS.random(random)}_${random.nextInt(1000, 10000)}"

    private companion object {
        val ADJECTIVES = listOf("brave", "calm", "clever", "eager", "gentle", "happy", "lucky", "quiet", "swift", "wise")
        val NOUNS = listOf("badger", "falcon", "heron", "lynx", "otter", "panda", "raven", "tiger", "walrus", "zebra")
    }
}
