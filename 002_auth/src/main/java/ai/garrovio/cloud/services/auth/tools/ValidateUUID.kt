/*
 * Checks whether a string parses as a UUID, returning false instead of throwing on any failure.
 */
package ai.garrovio.cloud.services.auth.tools

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
fun validateUUID(value: String): Boolean {
  return try {
    Uuid.parse(value)
    true
  } catch (_: Exception) {
    false
  }
}
