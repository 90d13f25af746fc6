package ai.garrovio.types.cache

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** How long the sync server trusts a bearer token it has checked. */
val TOKEN_EXPIRE_IN_SYNC_SERVER: Duration = 5.minutes

/** How long fetched user info and subscriptions are kept. */
val USER_INFO_EXPIRE_AFTER_WRITE: Duration = 10.minutes
