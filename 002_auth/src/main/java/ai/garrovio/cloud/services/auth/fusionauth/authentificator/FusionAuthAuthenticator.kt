/*
 * Authenticates users against an OAuth2 auth server through one shared Ktor client that resolves
 * relative paths against the configured server and retries connection and TLS failures. Building
 * the object starts a background status ping with backoff, but nothing waits for it. Code exchange
 * and refresh post to the token endpoint and report any failure as a default OAuth2Token. userInfo
 * and userSubscription throw ResponseException through errorResponse instead. checkTokenOrRefresh
 * relies on that: it uses userInfo as the validity check and refreshes whenever that call throws.
 */
package ai.garrovio.cloud.services.auth.fusionauth.authentificator

import ai.garrovio.cloud.services.auth.authenticator.GarrovioOAuth2Authenticator
import ai.garrovio.cloud.services.auth.fusionauth.model.FusionAuthUserActions
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.api.auth.OAuth2Token
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.api.auth.domain.UserSubscription
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.charsets.MalformedInputException
import java.net.ConnectException
import javax.net.ssl.SSLException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class FusionAuthAuthenticator(
    private val authConfig: AuthConfig
) : GarrovioOAuth2Authenticator {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * One client is shared by every request, so the retry, JSON and compression settings below
     * apply to all calls, including the startup ping.
     */
    private val fusionAuthHttpClient = HttpClient(Java) {
        engine {
            pipelining = true
            protocolVersion = java.net.http.HttpClient.Version.HTTP_2
        }

        install(ContentNegotiation) {
            json(Json {
                // Lenient, case-insensitive decoding with unknown keys ignored lets extra server
                // fields pass without breaking OAuth2Token, UserInfo or the user action model.
                ignoreUnknownKeys = true
                isLenient = true
                decodeEnumsCaseInsensitive = true
            })
        }

        install(HttpRequestRetry) {
            // Up to 3 extra attempts, only for ConnectException or SSLException. HTTP error
            // statuses are not retried here; the methods below handle them.
            retryOnExceptionIf(3) { _, cause ->
                (cause is ConnectException) || (cause is SSLException)
            }
            exponentialDelay(maxDelayMs = 10.seconds.inWholeMilliseconds)
        }

        install(DefaultRequest) {
            // Sets the base URL, so paths like "/oauth2/token" are resolved against
            // authConfig.authServer.
            url(authConfig.authServer)
        }

        install(ContentEncoding) {
            // Mode.All enables gzip both for decoding responses and for encoding request bodies.
            mode = ContentEncodingConfig.Mode.All
            gzip()
        }
    }

    init {
        // send test ping request to FusionAuth
        if (authConfig.authServer.isNotBlank()) {
            // The ping is launched without being awaited, so construction returns at once and a
            // failed ping only produces log lines.
            CoroutineScope(APP_DISPATCHERS_DELAYED_RESULT_TASK).launch {
                val serviceName = "FusionAuth"
                logger.info {
                    "Pinging $serviceName"
                }
                var retryDelay = 1.seconds.inWholeMilliseconds
                // On each failure it waits retryDelay and then doubles it: 1s, 2s, 4s, 8s, 16s
                // over the five tries, so the 30s cap is never reached.
                repeat(5) {
                    try {
                        val res = measureTimedValue {
                            fusionAuthHttpClient.get("/api/status")
                        }
                        // A slow answer only adds a warning and still counts as reachable.
                        if (res.duration > 2.seconds) {
                            logger.warn {
                                "$serviceName ping took ${res.duration}"
                            }
                        }

                        // The response status is not checked, so any response counts as reachable;
                        // only a thrown exception counts as a failure.
                        logger.info {
                            "$serviceName is reachable"
                        }
                        return@launch
                    } catch (ex: Exception) {
                        logger.error(ex) {
                            "$serviceName ping failed"
                        }
                        delay(retryDelay)
                    }
                    retryDelay = (retryDelay * 2).coerceAtMost(30.seconds.inWholeMilliseconds)
                }
            }
        }
    }

    /**
     * Any exception, including a body that fails to deserialize, is logged and turned into a
     * default OAuth2Token, so callers see failure only as an empty token.
     */
    override suspend fun requestToken(code: String): OAuth2Token {
        return withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
            try {
                val response = fusionAuthHttpClient.post("/oauth2/token") {
                    // parameter() puts these values in the URL query string of the POST, not in a
                    // form body.
                    parameter("code", code)
                    parameter("client_id", authConfig.clientId)
                    parameter("redirect_uri", authConfig.redirectUri)
                    parameter("grant_type", "authorization_code")
                    parameter(
                        "scope",
                        "offline_access,picture,name,given_name,family_name,middle_name,email,profile"
                    )
                    accept(ContentType.Application.Json)
                }
                unwrapOAuthToken(response)
            } catch (ex: Exception) {
                logger.warn(ex) {
                    ex.message
                }
                OAuth2Token()
            }
        }
    }

    /**
     * Sends only the refresh token, client id and redirect URI; failures return a default
     * OAuth2Token, as in requestToken.
     */
    override suspend fun refreshToken(
        accessToken: String,
        refreshToken: String
    ): OAuth2Token {
        return withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
            logger.info {
                "Refresh token"
            }

            try {
                val response = fusionAuthHttpClient.post("/oauth2/token") {
                    parameter("refresh_token", refreshToken)
                    parameter("client_id", authConfig.clientId)
                    parameter("redirect_uri", authConfig.redirectUri)
                    parameter("grant_type", "refresh_token")
                    accept(ContentType.Application.Json)
                }
                unwrapOAuthToken(response)
            } catch (ex: Exception) {
                logger.warn(ex) {
                    ex.message
                }
                OAuth2Token()
            }
        }
    }

    /**
     * Only a 2xx status yields a parsed token. A 401 logs a short notice. Other statuses log the
     * body only when Content-Length is present and positive, so a response without a length header
     * is not logged. A deserialization error is not caught here and reaches the caller's catch.
     */
    private suspend inline fun unwrapOAuthToken(response: HttpResponse): OAuth2Token {
        if (response.status.isSuccess()) {
            return response.body()
        } else if (response.status == HttpStatusCode.Unauthorized) {
            logger.info {
                "Token request was unauthorized"
            }
        } else {
            val contentLength = response.contentLength()
            if (contentLength != null && contentLength > 0L) {
                val errorMessage = response.bodyAsText()
                logger.info {
                    "Token request failed: $errorMessage"
                }
            }
        }
        return OAuth2Token()
    }

    /**
     * If userInfo throws for any reason, the token is refreshed. A user without the required role
     * gets a default token and no refresh. Otherwise the same token object is returned unchanged.
     */
    override suspend fun checkTokenOrRefresh(oAuth2Token: OAuth2Token): OAuth2Token {
        try {
            val userInfo = userInfo(oAuth2Token.accessToken)
            if (userNotApproved(userInfo.roles)) {
                logger.info {
                    "User was not approved"
                }
                return OAuth2Token()
            }
        } catch (ex: Exception) {
            return refreshToken(oAuth2Token.accessToken, oAuth2Token.refreshToken)
        }
        logger.info {
            "Access token is OK"
        }
        return oAuth2Token
    }

    @Throws(ResponseException::class)
    override suspend fun userInfo(token: String): UserInfo {
        return withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
            val response = fusionAuthHttpClient.get("/oauth2/userinfo") {
                headers {
                    append(HttpHeaders.Authorization, "Bearer $token")
                }
            }
            if (!response.status.isSuccess()) {
                // 401 and 400 are treated as ordinary rejections and logged at info level; any
                // other failure status is logged as an error.
                if (response.status == HttpStatusCode.Unauthorized
                    || response.status == HttpStatusCode.BadRequest
                ) {
                    logger.info {
                        "FusionAuth request rejected (HTTP STATUS: ${response.status})"
                    }
                } else {
                    logger.error {
                        "Unexpected FusionAuth response (HTTP STATUS: ${response.status})"
                    }
                }
                return@withContext response.errorResponse<UserInfo>()
            }
            // Deserialize
            try {
                response.body<UserInfo>()
            } catch (ex: Exception) {
                logger.error {
                    "Error while deserializing FusionAuth response: ${ex.message}"
                }
                return@withContext response.errorResponse<UserInfo>()
            }
        }
    }

    @Throws(ResponseException::class)
    override suspend fun userSubscription(userId: String): UserSubscription {
        return withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
            if (authConfig.subscriptionsEnabled) {
                if (userId.isEmpty()) {
                    UserSubscription.empty
                } else {
                    logger.info {
                        "Check user subscription: $userId"
                    }
                    val activeSubscription = fusionAuthHttpClient.get("/api/user/action") {
                        parameter("userId", userId)
                        parameter("active", "true")
                        headers {
                            append(
                                HttpHeaders.Authorization,
                                authConfig.subscriptionCheckApiKey
                            )
                        }
                    }.toSerializedOrError<FusionAuthUserActions>().userSubscription
                    logger.info {
                        "Active subscription for $userId: ${activeSubscription.plan}"
                    }
                    activeSubscription
                }
            } else {
                UserSubscription.empty
            }
        }
    }

    override fun userNotApproved(roles: List<String>?): Boolean {
        // Exact, case-sensitive membership check. For example, null, [] or ["Admin"] give true,
        // while ["Users", "Admin"] gives false.
        return roles.isNullOrEmpty() || !roles.contains("Users")
    }

    /**
     * Reified so that body() knows the target type. It follows the same status and logging rules
     * as userInfo, throwing through errorResponse on a bad status or a failed parse.
     */
    private suspend inline fun <reified T> HttpResponse.toSerializedOrError(): T {
        return if (this.status.isSuccess()) {
            try {
                body()
            } catch (ex: Exception) {
                logger.error {
                    "Error while deserializing FusionAuth response: ${ex.message}"
                }
                errorResponse()
            }
        } else {
            if (this.status == HttpStatusCode.Unauthorized
                || this.status == HttpStatusCode.BadRequest
            ) {
                logger.info {
                    "FusionAuth request rejected (HTTP STATUS: ${this.status})"
                }
            } else {
                logger.error {
                    "Unexpected FusionAuth response (HTTP STATUS: ${this.status})"
                }
            }
            errorResponse()
        }
    }

    /**
     * Always throws ResponseException carrying the response text; the generic return type only
     * lets it stand in any expression.
     */
    private suspend fun <T> HttpResponse.errorResponse(): T {
        val exceptionResponseText = try {
            this.bodyAsText()
        } catch (ex: MalformedInputException) {
            // A body that cannot be decoded as text still yields a message, so the exception
            // always carries some text.
            ex.message ?: "Unknown error while deserializing FusionAuth Response"
        }
        // Responses mentioning "access_token_expired" skip the error log; checkTokenOrRefresh
        // answers that case with a refresh, and the exception is still thrown.
        if (!exceptionResponseText.contains("access_token_expired")) {
            logger.error {
                "Error (HTTP STATUS: ${this.status}) while calling FusionAuth API ${this.request.method}(${this.request.url}): $exceptionResponseText"
            }
        }

        throw ResponseException(this, exceptionResponseText)
    }
}
