/*
 * Stand-in for the DevicePilot HTTPS backend (accounts, billing, pairing, device commands). The
 * real server commands other machines and cannot be had here, so this plain in-memory server
 * answers the endpoints the app calls on 127.0.0.1 over HTTPS, with a self-signed certificate
 * that the run trusts. Every answer is computed from what the app sent. Tests and the start
 * command start it in-process; MobileApi is pointed at it through the system property
 * MobileApi.BASE_URL_PROPERTY.
 */
package com.example.devicecontrol.stubs

import com.example.devicecontrol.MobileApi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/** An answer with an HTTP error status; the body is {"message": message}. */
class HttpError(val status: Int, message: String) : RuntimeException(message)

/** A raw (non-JSON) answer, such as an APK download. */
class RawBody(val bytes: ByteArray, val contentType: String = "application/octet-stream")

/** One request as the handlers see it. */
class Call(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JSONObject,
    val bearer: String?,
    val state: BackendState,
) {
    fun param(name: String): String = params.getValue(name)

    /** The signed-in customer's account for the bearer token, else 401. */
    fun customer(): JSONObject = bearer?.let { state.customerTokens[it] }?.let { state.account(it) }
        ?: throw HttpError(401, "Your session has ended. Sign in again.")

    /** The paired device whose agent credential ("installation_id.secret") is the bearer, else 401. */
    fun agentDevice(): JSONObject = state.devices.firstOrNull { bearer != null && it.optString("agent_credential") == bearer }
        ?: throw HttpError(401, "This phone is not paired.")

    /** A device of the signed-in customer by the {id} path parameter, else 404. */
    fun customerDevice(): JSONObject {
        val account = customer()
        return state.devices.firstOrNull {
            it.optInt("id").toString() == params["id"] && it.optInt("account_id") == account.getInt("id") && !it.optBoolean("removed")
        } ?: throw HttpError(404, "Device not found.")
    }

    fun required(name: String): String = body.optString(name).takeIf { it.isNotBlank() }
        ?: throw HttpError(422, "The $name field is required.")
}

/** Everything the stand-in remembers; reset for each test. Records are plain JSON objects. */
class BackendState {
    private var nextId = 1
    fun id() = nextId++

    /** id, name, email, password, plus whatever the customer routes keep (package, slots, trial…). */
    val accounts = mutableListOf<JSONObject>()
    /** Customer bearer token → account id. */
    val customerTokens = mutableMapOf<String, Int>()
    /** Mails sent: to, subject, code. Tests read reset codes here. */
    val outbox = mutableListOf<JSONObject>()
    /** id, account_id, request_id, code (10 chars), token (64 hex), status, expires_at, device_id… */
    val invitations = mutableListOf<JSONObject>()
    /** id, account_id, name, agent_credential, installation_id, device_key, state, commands, location… */
    val devices = mutableListOf<JSONObject>()
    /** Billing orders: id, account_id, request_id, status, kind, package/slots… */
    val orders = mutableListOf<JSONObject>()
    /** Published app releases (the newest last) and their APK bytes by version code. */
    val releases = mutableListOf<JSONObject>()
    val releaseFiles = mutableMapOf<Int, ByteArray>()
    /** Customer sign-up switch, read by /auth/options. */
    var registrationOpen = true
    /** Whether a payment provider is connected (billing), and the provider's checkout page it hands out. */
    var paymentsAvailable = true
    var checkoutPage = "https://sandbox.api.getsafepay.com/embedded"

    fun account(id: Int): JSONObject? = accounts.firstOrNull { it.optInt("id") == id }
}

object BackendStandIn {
    @Volatile var state = BackendState()
        private set
    private val routes = mutableListOf<Triple<String, Regex, (Call) -> Any>>()
    private val names = mutableListOf<List<String>>()
    private var server: HttpsServer? = null
    private var baseUrl = ""

    init {
        registerCustomerRoutes(this)
        registerAgentRoutes(this)
        registerLocationRoutes(this)
        registerCredentialRoutes(this)
        registerReleaseRoutes(this)
        registerInventoryRoutes(this)
    }

    /** Registers a handler; pattern segments like {id} become Call.params. */
    fun route(method: String, pattern: String, handler: (Call) -> Any) {
        val keys = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        routes += Triple(method, regex, handler)
        names += keys
    }

    /** Starts the server once (later calls return the same address) and points MobileApi at it. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val password = "standin".toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply { load(File(keystore()).inputStream(), password) }
            val context = SSLContext.getInstance("TLS")
            context.init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }.trustManagers,
                null,
            )
            server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                httpsConfigurator = HttpsConfigurator(context)
                createContext("/") { handle(it) }
                executor = Executors.newSingleThreadExecutor { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
                start()
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
            baseUrl = "https://127.0.0.1:${server!!.address.port}/api/v1"
        }
        System.setProperty(MobileApi.BASE_URL_PROPERTY, baseUrl)
        return baseUrl
    }

    /** Forgets everything the previous test stored. */
    fun reset() { state = BackendState() }

    /** A self-signed certificate for 127.0.0.1, made once per machine with the JDK's keytool. */
    private fun keystore(): String {
        val file = File(System.getProperty("java.io.tmpdir"), "devicepilot-stand-in.p12")
        if (!file.exists()) {
            val process = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "stand-in",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.path + ".tmp",
                "-storepass", "standin", "-keypass", "standin",
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            File(file.path + ".tmp").renameTo(file)
        }
        return file.path
    }

    private fun handle(exchange: HttpExchange) {
        val status: Int
        val bytes: ByteArray
        var type = "application/json"
        try {
            val path = exchange.requestURI.path.removePrefix("/api/v1")
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val text = exchange.requestBody.bufferedReader().readText()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val index = routes.indices.firstOrNull { routes[it].first == exchange.requestMethod && routes[it].second.matches(path) }
                ?: throw HttpError(404, "No such endpoint: ${exchange.requestMethod} $path")
            val values = routes[index].second.find(path)!!.groupValues.drop(1)
            val call = Call(exchange.requestMethod, path, names[index].zip(values).toMap(), query, body, bearer, state)
            when (val answer = routes[index].third(call)) {
                is RawBody -> { bytes = answer.bytes; type = answer.contentType }
                is JSONArray -> bytes = JSONObject().put("data", answer).toString().toByteArray()
                else -> bytes = answer.toString().toByteArray()
            }
            status = 200
        } catch (failure: HttpError) {
            respond(exchange, failure.status, JSONObject().put("message", failure.message).toString().toByteArray(), type)
            return
        } catch (failure: Exception) {
            respond(exchange, 500, JSONObject().put("message", "Stand-in error: $failure").toString().toByteArray(), type)
            return
        }
        respond(exchange, status, bytes, type)
    }

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** ISO-8601 time in UTC, as the app parses it with OffsetDateTime. */
fun iso(time: OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC)): String = time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
