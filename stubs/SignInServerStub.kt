// A plain stand-in of the sign-in server, for local runs and tests only; it is not the real
// service. It runs in-process on 127.0.0.1 at a free port, answers in the SDK's ApiResponse JSON
// on the paths of remote/services/*.kt under apiUrl, and serves the login and register pages under
// webUrl. Every answer is computed from the codes, tokens and sessions it issued itself.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class SignInServerStub : AutoCloseable {
    private class Grant(val codeChallenge: String, val user: User)

    private class User(val id: Long, val email: String?, val phoneCode: String?, val phoneNumber: String?)

    private class Session(val id: String, val user: User) {
        @Volatile var accessToken = ""
        @Volatile var refreshToken = ""
        @Volatile var accessExpired = false
        @Volatile var ended = false
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()
    private val random = SecureRandom()
    private val userIds = AtomicLong(1000)
    private val users = ConcurrentHashMap<String, User>()
    private val grants = ConcurrentHashMap<String, Grant>()
    private val sessionsByAccessToken = ConcurrentHashMap<String, Session>()
    private val sessionsByRefreshToken = ConcurrentHashMap<String, Session>()

    /** The value the flag endpoint answers. */
    @Volatile var featureFlag = false

    val apiUrl get() = "http://127.0.0.1:${server.address.port}/gateway/"
    val webUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    route(it)
                } catch (e: Exception) {
                    reply(it, 500, apiResponse("INTERNAL_ERROR", null, listOf(e.toString())))
                }
            }
        }
        server.start()
    }

    /** Makes every access token issued so far stale, so the next authenticated call gets 401. */
    fun expireAccessTokens() {
        sessionsByAccessToken.values.forEach { it.accessExpired = true }
    }

    override fun close() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/login" || path == "/register" -> authorizePage(exchange, path == "/register")
            path.endsWith("/auth/code-challenge/verify") -> verify(exchange)
            path.endsWith("/auth/refresh") -> refresh(exchange)
            path.endsWith("/profile/details") -> profile(exchange)
            path.endsWith("/entity/auth/logout") -> logout(exchange)
            path.endsWith("/flag/unm") -> reply(exchange, 200, apiResponse("SUCCESS", featureFlag))
            else -> reply(exchange, 404, apiResponse("NOT_FOUND", null, listOf(path)))
        }
    }

    /** Remembers a new auth code with its challenge and redirects to ref with it. */
    private fun authorizePage(exchange: HttpExchange, register: Boolean) {
        val query = parseQuery(exchange.requestURI)
        val challenge = query["codeChallenge"]
        val ref = query["ref"]
        if (challenge.isNullOrBlank() || ref.isNullOrBlank()) {
            return reply(exchange, 400, apiResponse("BAD_REQUEST", null, listOf("codeChallenge and ref are required")))
        }
        val oneField = query["oneField"]
        val user = if (register || oneField == null) {
            newUser(oneField, query["phoneCode"])
        } else {
            users.getOrPut(oneField) { newUser(oneField, query["phoneCode"]) }
        }
        val code = newToken()
        grants[code] = Grant(challenge, user)
        exchange.responseHeaders.add("Location", "$ref?authCode=$code")
        exchange.sendResponseHeaders(302, -1)
    }

    private fun verify(exchange: HttpExchange) {
        val body = readJson(exchange)
        val grant = body.string("authCode")?.let { grants.remove(it) }
        val verifier = body.string("codeVerifier").orEmpty()
        if (grant == null || base64Url(sha256(verifier.toByteArray(Charsets.US_ASCII))) != grant.codeChallenge) {
            return reply(exchange, 400, apiResponse("INVALID_CODE_VERIFIER", null, listOf("code or verifier does not match")))
        }
        val session = Session(newToken(), grant.user)
        rotate(session)
        val user = grant.user
        val userInfo = mapOf(
            "userId" to user.id,
            "email" to user.email,
            "phoneCountryCode" to user.phoneCode,
            "phoneNationalNumber" to user.phoneNumber,
        )
        val sessionJson = mapOf("id" to session.id, "accessToken" to session.accessToken, "refreshToken" to session.refreshToken)
        reply(exchange, 200, apiResponse("SUCCESS", mapOf("userInfo" to userInfo, "session" to sessionJson)))
    }

    private fun refresh(exchange: HttpExchange) {
        val session = readJson(exchange).string("sessionRefreshToken")?.let { sessionsByRefreshToken[it] }
        if (session == null || session.ended) {
            return reply(exchange, 401, apiResponse("INVALID_SESSION", null))
        }
        rotate(session)
        reply(
            exchange, 200, apiResponse(
                "SUCCESS",
                mapOf(
                    "sessionId" to session.id,
                    "sessionAccessToken" to session.accessToken,
                    "sessionRefreshToken" to session.refreshToken
                )
            )
        )
    }

    private fun profile(exchange: HttpExchange) {
        val session = currentSession(exchange) ?: return reply(exchange, 401, apiResponse("UNAUTHORIZED", null))
        val user = session.user
        val profile = mapOf(
            "email" to user.email,
            "phoneCountryCode" to user.phoneCode,
            "phoneNationalNumber" to user.phoneNumber,
            "isEmailVerified" to (user.email != null),
            "isPhoneVerified" to (user.phoneNumber != null),
        )
        reply(exchange, 200, apiResponse("SUCCESS", profile))
    }

    private fun logout(exchange: HttpExchange) {
        val token = bearer(exchange) ?: return reply(exchange, 401, apiResponse("UNAUTHORIZED", null))
        val session = sessionsByAccessToken[token]
        if (session == null || session.ended) {
            return reply(exchange, 200, apiResponse("INVALID_SESSION", null))
        }
        currentSession(exchange) ?: return reply(exchange, 401, apiResponse("UNAUTHORIZED", null))
        session.ended = true
        reply(exchange, 200, apiResponse("SUCCESS", true))
    }

    /** The live session whose current, unexpired access token the request carries. */
    private fun currentSession(exchange: HttpExchange): Session? {
        val token = bearer(exchange) ?: return null
        val session = sessionsByAccessToken[token] ?: return null
        return session.takeIf { !it.ended && !it.accessExpired && it.accessToken == token }
    }

    private fun rotate(session: Session) {
        sessionsByRefreshToken.remove(session.refreshToken)
        session.accessToken = newToken()
        session.refreshToken = newToken()
        session.accessExpired = false
        sessionsByAccessToken[session.accessToken] = session
        sessionsByRefreshToken[session.refreshToken] = session
    }

    private fun newUser(oneField: String?, phoneCode: String?): User {
        val isEmail = oneField?.contains('@') == true
        return User(
            userIds.incrementAndGet(),
            email = oneField.takeIf { isEmail },
            phoneCode = phoneCode.takeIf { !isEmail },
            phoneNumber = oneField.takeIf { !isEmail }
        )
    }

    private fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.let(::base64Url)

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }

    private fun readJson(exchange: HttpExchange): JsonObject =
        gson.fromJson(exchange.requestBody.readBytes().toString(Charsets.UTF_8), JsonObject::class.java) ?: JsonObject()

    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun apiResponse(code: String, data: Any?, errors: List<String>? = null) = mapOf(
        "code" to code,
        "data" to data,
        "message" to code,
        "errors" to errors,
        "serverTime" to System.currentTimeMillis()
    )

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parseQuery(uri: URI): Map<String, String> =
        uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
