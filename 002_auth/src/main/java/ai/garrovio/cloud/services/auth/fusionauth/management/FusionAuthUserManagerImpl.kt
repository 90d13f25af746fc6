/*
 * Manages users on a FusionAuth server through its REST API, using one shared Ktor client that
 * sends the configured API key and JSON to the base URI. It looks users up by id or email query,
 * registers them, patches their custom data, and manages team-member subscriptions, which are
 * stored as FusionAuth user actions. Reads go through toResultSerialized and come back as a
 * Result; writes are reduced to a Boolean by isSuccess. Both report non-2xx responses through
 * errorResponse. Team activation first reads the current subscription, then creates a new action,
 * updates the existing one, or refuses.
 */
package ai.garrovio.cloud.services.auth.fusionauth.management

import ai.garrovio.cloud.services.auth.ExternalAuthUserManager
import ai.garrovio.cloud.services.auth.fusionauth.model.FusionAuthUserActions
import ai.garrovio.cloud.services.auth.fusionauth.model.FusionAuthUserWrapper
import ai.garrovio.cloud.services.auth.fusionauth.model.FusionManagerAuthConfig
import ai.garrovio.cloud.services.auth.tools.validateUUID
import ai.garrovio.types.api.auth.domain.SubscriptionPlan
import ai.garrovio.types.api.auth.domain.TokenHolder
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.api.auth.domain.UserSubscription
import ai.garrovio.types.cache.USER_INFO_EXPIRE_AFTER_WRITE
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.charsets.MalformedInputException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class FusionAuthUserManagerImpl(
    private val authServerUri: String,
    private val fusionManagerAuthConfig: FusionManagerAuthConfig
) : ExternalAuthUserManager {

    /**
     * Only logs the configuration state; an unconfigured manager is still constructed, and later
     * calls use whatever values the config holds.
     */
    init {
        if (fusionManagerAuthConfig.isConfigured()) {
            logger.info { "FusionAuthUserManager was configured properly" }
        } else {
            logger.warn { "FusionAuthUserManager wasn't configured properly" }
        }
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
        /**
         * The offset is 60_000 ms. It is subtracted from each requested expiry, so an expiration
         * of 1_000_060_000 is sent to FusionAuth as 1_000_000_000.
         */
        private val actionExpirationOffset = 1.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
        private const val FUSION_TENANT_ID_HEADER = "X-FusionAuth-TenantId"
    }

    /**
     * Every request from this client inherits the base URI, the API key as the raw Authorization
     * value and a JSON content type from DefaultRequest. This is why the request methods below
     * pass only relative paths. The JSON decoder ignores unknown keys and matches enums
     * case-insensitively, so extra or differently cased fields in FusionAuth responses do not
     * break deserialization.
     */
    private val httpClient: HttpClient = HttpClient(Java) {
        engine {
            pipelining = true
            protocolVersion = java.net.http.HttpClient.Version.HTTP_2
        }
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
                decodeEnumsCaseInsensitive = true
            })
        }
        install(ContentEncoding) {
            mode = ContentEncodingConfig.Mode.All
            gzip()
        }
        install(DefaultRequest) {
            url(authServerUri)
            headers {
                append(HttpHeaders.Authorization, fusionManagerAuthConfig.apiKey)
            }
            contentType(ContentType.Application.Json)
        }
    }

    /**
     * Keys are the raw request strings, so a user fetched by id and the same user fetched by email
     * query occupy separate entries. Failed Results are stored as well, so a cached failure is
     * returned until it expires after write or is evicted once more than 256 entries exist.
     */
    private val userInfoCache = Cache.Builder<String, Result<UserInfo>>()
        .maximumCacheSize(256L)
        .expireAfterWrite(USER_INFO_EXPIRE_AFTER_WRITE)
        .build()

    override suspend fun getUser(request: String, useCache: Boolean): Result<UserInfo> {
        // Requests starting with "?" are queries, anything else must be a user id
        val isUuidRequest = !request.startsWith("?")
        // A non-query request is used directly as a path segment, so it is rejected before any
        // cache lookup or network call unless it parses as a UUID.
        if (isUuidRequest && !validateUUID(request)) {
            return Result.failure(IllegalArgumentException("User Request string not a uuid"))
        }
        if (useCache) {
            // With useCache false the cache is skipped for reading only; the fresh result below
            // still overwrites the entry.
            userInfoCache.get(request)?.let { return it }
        }
        val headersBuilder = getHeadersBuilderIfNeeded(request)
        val userInfoResult = httpClient.request {
            url("/api/user/$request")
            headersBuilder?.let { headers(it) }
            method = HttpMethod.Get
        }.toResultSerialized<FusionAuthUserWrapper>().map { it.toUserInfo() }
        userInfoCache.put(request, userInfoResult)
        return userInfoResult
    }

    private fun getHeadersBuilderIfNeeded(request: String): (HeadersBuilder.() -> Unit)? {
        // Only email queries get the tenant id and no-cache headers; other "?" queries and id
        // lookups are sent with the default headers alone.
        return if (request.startsWith("?email")) {
            {
                append(FUSION_TENANT_ID_HEADER, fusionManagerAuthConfig.tenantId)
                append(HttpHeaders.CacheControl, "no-cache, no-store")
            }
        } else {
            null
        }
    }

    override suspend fun getUserByEmail(email: String): Result<UserInfo> {
        if (email.isBlank()) return Result.failure(IllegalArgumentException("Email is blank"))
        val encodedEmail = if (email.contains("@")) email.encodeURLParameter() else email
        return getUser("?email=${encodedEmail.lowercase()}")
    }

    private fun logUser(userId: String) = "User(userId=$userId)"

    private fun logTeam(teamId: String) = "Team(teamId=$teamId)"

    override suspend fun activateTeamMember(userId: String, teamId: String, expiration: Long): Boolean {
        logger.info { "Activate team member ${logUser(userId)} for ${logTeam(teamId)}" }

        // getOrThrow lets a failed subscription lookup escape as an exception, because it sits
        // outside the try block below.
        val currentUserSubscription = userSubscription(userId).getOrThrow()
        // This check has a side effect: a SOLO_TRIAL subscription is deleted here before the team
        // subscription is created.
        val userHaveTeamSubscription = userHaveTeamSubscription(userId, currentUserSubscription)

        if (!userHaveTeamSubscription) {
            // The team id is written to the user's data only for users without a team
            // subscription. Users already on TEAM_MEMBER keep their stored team id, and only their
            // action is updated.
            setUserTeamId(teamId, userId)
        } else if (currentUserSubscription.plan != SubscriptionPlan.TEAM_MEMBER) {
            // A team owner's subscription is left untouched
            return false
        }
        return try {
            // TEAM_MEMBER users get their existing action updated by id with PUT; everyone else
            // gets a new action created with POST.
            val userSubscriptionWasApplied = if (userHaveTeamSubscription) {
                updateExistingTeamMemberSubscription(
                    userId = userId,
                    userSubscriptionId = currentUserSubscription.subscriptionId,
                    teamId = teamId,
                    expiration = expiration
                )
            } else {
                activateNewTeamMemberSubscription(userId, teamId, expiration)
            }
            if (!userSubscriptionWasApplied) {
                logger.error { "UserSubscription(actionId=${fusionManagerAuthConfig.teamMemberActionId}) for ${logUser(userId)} apply failed." }
            } else {
                val activateOrReactivate = if (userHaveTeamSubscription) {
                    "Re-activate"
                } else {
                    "Activate"
                }
                logger.info { "$activateOrReactivate team member ${logUser(userId)} for ${logTeam(teamId)} successfully" }
            }

            userSubscriptionWasApplied
        } catch (e: Exception) {
            logger.error(e) { "Error while team member ${logUser(userId)} subscription activation for ${logTeam(teamId)}" }
            false
        }
    }

    /**
     * Returns true for TEAM_MEMBER and TEAM_OWNER plans. For any other non-empty plan it returns
     * false, and only SOLO_TRIAL is actively deactivated, with a deactivation failure only logged.
     * Other plans are left active alongside the new team action.
     */
    private suspend fun userHaveTeamSubscription(
        userId: String,
        currentUserSubscription: UserSubscription
    ): Boolean = when (currentUserSubscription.plan) {
        SubscriptionPlan.TEAM_MEMBER, SubscriptionPlan.TEAM_OWNER -> {
            logger.warn { "${logUser(userId)} already have a subscription: $currentUserSubscription" }
            true
        }

        else -> {
            if (currentUserSubscription != UserSubscription.empty) {
                logger.warn { "${logUser(userId)} already have a subscription: $currentUserSubscription" }
                if (currentUserSubscription.plan == SubscriptionPlan.SOLO_TRIAL) {
                    logger.info { "${logUser(userId)} have a ${SubscriptionPlan.SOLO_TRIAL}, deactivate it" }
                    try {
                        deactivateSubscription(userId, currentUserSubscription.subscriptionId)
                    } catch (e: Exception) {
                        logger.error { "Error while deactivating ${SubscriptionPlan.SOLO_TRIAL} plan for ${logUser(userId)}" }
                    }
                }
            } else {
                logger.info { "${logUser(userId)} doesn't have a subscription" }
            }
            false
        }
    }

    override suspend fun deactivateTeamMember(userId: String): Boolean {
        val expectedPlan = SubscriptionPlan.TEAM_MEMBER
        // Only an active TEAM_MEMBER action is deleted; any other plan, including TEAM_OWNER,
        // returns false without a request.
        val currentUserSubscription = userSubscription(userId).getOrThrow()
        return if (currentUserSubscription.plan != expectedPlan) {
            logger.warn { "User $userId don't have active a Team Member subscription" }
            false
        } else {
            val subscriptionDeactivated = deactivateSubscription(userId, currentUserSubscription.subscriptionId)
            if (subscriptionDeactivated) {
                return true
            } else {
                logger.error { "UserSubscription(actionId=${fusionManagerAuthConfig.teamMemberActionId}) for ${logUser(userId)} deactivation failed." }
                false
            }
        }
    }

    private suspend fun activateNewTeamMemberSubscription(
        userId: String,
        teamId: String,
        expiration: Long
    ): Boolean {
        val expirationWithOffset = expiration - actionExpirationOffset
        // userId and teamId are interpolated into the JSON without escaping, and broadcast asks
        // FusionAuth to notify listeners of the action. emailUser false keeps FusionAuth from
        // mailing the user about it.
        val createUserActionRequest = """
                {
                   "broadcast": true,
                   "action": {
                    "actioneeUserId": "$userId",
                    "actionerUserId": "${fusionManagerAuthConfig.accountsUserId}",
                    "comment": "User added to team $teamId",
                    "emailUser": false,
                    "expiry": $expirationWithOffset,
                    "userActionId": "${fusionManagerAuthConfig.teamMemberActionId}"
                  }
                }
            """
        val setActionResponse = httpClient.post {
            url("/api/user/action")
            setBody(createUserActionRequest.trimIndent())
        }
        return setActionResponse.isSuccess()
    }

    private suspend fun updateExistingTeamMemberSubscription(
        userId: String,
        userSubscriptionId: String,
        teamId: String,
        expiration: Long
    ): Boolean {
        val expirationWithOffset = expiration - actionExpirationOffset
        val updateUserActionRequest = """
                {
                   "broadcast": true,
                   "action": {
                    "actioneeUserId": "$userId",
                    "actionerUserId": "${fusionManagerAuthConfig.accountsUserId}",
                    "comment": "User updated subscription in team $teamId",
                    "expiry": $expirationWithOffset,
                    "userActionId": "${fusionManagerAuthConfig.teamMemberActionId}"
                  }
                }
            """

        val setActionResponse = httpClient.put {
            // userSubscriptionId is the id of the existing action, so this request modifies that
            // action in place rather than adding a second one.
            url("/api/user/action/$userSubscriptionId")
            setBody(updateUserActionRequest.trimIndent())
        }
        return setActionResponse.isSuccess()
    }

    /**
     * actionId names the user action to remove. The body identifies the actionee and the actioner,
     * with the configured accounts user as the actioner.
     */
    private suspend fun deactivateSubscription(userId: String, actionId: String): Boolean {
        val deleteUserActionRequest = """
                {
                   "broadcast": true,
                   "action": {
                    "actioneeUserId": "$userId",
                    "actionerUserId": "${fusionManagerAuthConfig.accountsUserId}"
                  }
                }
            """
        val setActionResponse = httpClient.delete {
            url("/api/user/action/$actionId")
            setBody(deleteUserActionRequest.trimIndent())
        }
        return setActionResponse.isSuccess()
    }

    override suspend fun setUserTeamId(teamId: String, userId: String): Boolean {
        return try {
            logger.info { "Set User Team Id in fusionAuth for ${logUser(userId)}" }
            val patchRequest = """
                {
                  "user": {
                    "data": {
                        "teamId": "$teamId"
                    }
                  }
                }
                """
            // userPatch returns false on a non-2xx status, while the surrounding try also turns
            // thrown exceptions into false.
            userPatch(userId, patchRequest)
        } catch (e: Exception) {
            logger.error(e) { "Error while setting team id" }
            false
        }
    }

    /**
     * PATCH merges the given fields into the existing user, so sibling keys under data are not
     * replaced.
     */
    private suspend fun userPatch(userId: String, patchRequest: String): Boolean {
        val response = httpClient.patch {
            url("/api/user/$userId")
            setBody(patchRequest.trimIndent())
        }
        return response.isSuccess()
    }

    override suspend fun clearUserTeamId(teamId: String, userId: String): Boolean {
        logger.info { "Clear User Team Id in fusionAuth for ${logUser(userId)}" }
        // An explicit null in a PATCH body sets teamId to null in the user's data.
        val patchRequest = """
                {
                  "user": {
                    "data": {
                        "teamId": null
                    }
                  }
                }
                """
        return userPatch(userId, patchRequest)
    }

    override suspend fun registerUser(email: String, teamId: String?): UserInfo? {
        logger.info { if (teamId != null) "Register User: $email by adding to team: ${logTeam(teamId)}" else "Register User: $email" }
        return try {
            val request = generateFusionRegistrationRequest(email, teamId)
            val response = httpClient.post {
                url("/api/user")
                headers {
                    append(FUSION_TENANT_ID_HEADER, fusionManagerAuthConfig.tenantId)
                }
                setBody(request.trimIndent())
            }
            // Any failure, whether a non-2xx status, an undecodable body or a thrown exception,
            // collapses to null, so callers cannot tell these cases apart.
            response.toResultSerialized<FusionAuthUserWrapper>()
                .map { it.toUserInfo() }
                .getOrNull()
        } catch (e: Exception) {
            logger.error { "Can't register user $email in FusionAuth: ${e.message}" }
            null
        }
    }

    private fun generateFusionRegistrationRequest(email: String, teamId: String?): String {
        // The trailing comma inside teamIdData keeps the following "registrationSource" entry
        // valid. When teamId is null the fragment is empty, and the JSON stays well-formed either
        // way.
        val teamIdData = if (teamId != null) """"teamId": "$teamId",""" else ""
        val registrationReason =
            if (teamId != null) """"reason": "User was invited to team $teamId"""" else """"reason": "User was registered by sync server""""

        return """
                    {
                      "applicationId": "${fusionManagerAuthConfig.applicationId}",
                      "sendSetPasswordEmail": true,
                      "user": {
                        "email": ${JsonPrimitive(email)}, 
                        "data": {
                            $teamIdData
                            "registrationSource": "TabulaApp",
                            "registration": {
                                "meta": {
                                    $registrationReason
                                }
                            }
                        }
                      }
                    }
                """.trimIndent()
    }

    override suspend fun userSubscription(userId: String): Result<UserSubscription> {
        logger.info { "Check User Subscriptions: $userId" }
        return httpClient.get {
            // active=true limits the query to actions that are currently active. How they reduce
            // to a single UserSubscription is decided by FusionAuthUserActions.
            url("/api/user/action?userId=$userId&active=true")
        }
            .toResultSerialized<FusionAuthUserActions>()
            .map { it.userSubscription }
            .map { userSubscription ->
                logger.info { "User Subscriptions for $userId: $userSubscription" }
                userSubscription
            }
    }

    override suspend fun setLatestCommittedTokens(userId: String, userTokenSubscription: TokenHolder): Boolean {
        // Only the first field above -1 is written, checked in the order chatGPT, fivetran,
        // enrichment. For example, chatGPT 10 with fivetran 5 sends only "chatGPT": 10. If all
        // three are -1 or lower, nothing is sent and the method returns false.
        val latestTokensUsage = when {
            userTokenSubscription.chatGPT > -1 -> {
                logger.info { "Set latest gpt commited tokens: ${userTokenSubscription.chatGPT}" }
                """
                "chatGPT": ${userTokenSubscription.chatGPT}
            """.trimIndent()
            }

            userTokenSubscription.fivetran > -1 -> {
                logger.info { "Set latest fivetran commited tokens: ${userTokenSubscription.fivetran}" }
                """
                "fivetran": ${userTokenSubscription.fivetran}
            """.trimIndent()
            }

            userTokenSubscription.enrichment > -1 -> {
                logger.info { "Set latest enrichment commited tokens: ${userTokenSubscription.enrichment}" }
                """
                "enrichment": ${userTokenSubscription.enrichment}
            """.trimIndent()
            }

            else -> return false
        }

        // PATCH merges this into user.data.tokenSubscription.latest, so the counters not written
        // in this call keep their stored values.
        val patchRequest = """
                {
                  "user": {
                    "data": {
                        "tokenSubscription": {
                          "latest": {
                            $latestTokensUsage
                          }
                        }
                    }
                  }
                }
                """
        return userPatch(userId, patchRequest)
    }

    /**
     * This private extension shadows nothing on HttpStatusCode: it checks the status and, on
     * failure, logs through errorResponse and discards the Result it returns.
     */
    private suspend fun HttpResponse.isSuccess(): Boolean {
        if (status.isSuccess()) {
            return true
        }
        errorResponse<Unit>()
        return false
    }

    /**
     * A 2xx response whose body cannot be decoded into T also ends up in errorResponse. That
     * failure then carries the body text instead of the serialization error.
     */
    private suspend inline fun <reified T> HttpResponse.toResultSerialized(): Result<T> {
        if (status.isSuccess()) {
            try {
                return Result.success(body<T>())
            } catch (e: Exception) {
                logger.error { "Can't deserialize FusionAuth response body" }
            }
        } else {
            logger.error { "FusionAuth request failed with HTTP status $status" }
        }
        return errorResponse()
    }

    private suspend fun <T> HttpResponse.errorResponse(): Result<T> {
        // Reading the body is needed to build the failure message. An undecodable body is replaced
        // by empty text so the failure can still be created.
        val exceptionResponseText = try {
            bodyAsText()
        } catch (e: MalformedInputException) {
            // Body can't be decoded as text
            ""
        }
        // Responses that mention access_token_expired are not logged here, but they still return a
        // failure.
        if (!exceptionResponseText.contains("access_token_expired")) {
            logger.error { "Error (HTTP STATUS: $status) while calling FusionAuth API ${request.method}(${request.url}): $exceptionResponseText" }
        }
        return Result.failure(ResponseException(this, exceptionResponseText))
    }
}
