// Replacement (stand-in) of the app's API server for local runs and tests: two MockWebServers on 127.0.0.1,
// plain HTTP for /api/v1/, /release/version.json and the QGram sign-in page, HTTPS for the APK.
package net.selvaro.stub

import com.google.gson.GsonBuilder
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class SelvaroStub {
    private class Release(val versionCode: Long, val versionName: String, val apk: ByteArray, val publishedAt: Instant)

    private val lock = Any()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private lateinit var state: StubState
    private lateinit var api: StubApi
    private val http = MockWebServer()
    private val https = MockWebServer()
    private val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Selvaro stub root").build()
    private val serverCertificate = HeldCertificate.Builder().signedBy(root).commonName("127.0.0.1")
        .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
    private val log = mutableListOf<String>()
    private lateinit var release: Release
    private var started = false
    private var trustStore: File? = null

    /** When non-null, /release/version.json answers this raw text. */
    @Volatile var versionJsonOverride: String? = null
    /** When non-null, /release/selvaro.apk serves these bytes instead of the published APK. */
    @Volatile var apkOverride: ByteArray? = null
    /** When true every /api/v1/ request answers 500 server_error. */
    @Volatile var failing: Boolean = false

    init {
        reset()
    }

    fun start(): SelvaroStub {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        http.dispatcher = dispatcher(::dispatchHttp)
        https.dispatcher = dispatcher(::dispatchHttps)
        https.useHttps(HandshakeCertificates.Builder().heldCertificate(serverCertificate, root.certificate).build().sslSocketFactory(), false)
        val loopback = InetAddress.getByName("127.0.0.1")
        http.start(loopback, 0)
        https.start(loopback, 0)
        started = true
        return this
    }

    val apiBaseUrl: String get() = "http://127.0.0.1:${checkStarted().port}/api/v1/"

    /** The HTTPS address the published APK is served from. */
    val apkUrl: String get() = "https://127.0.0.1:${checkStarted(https).port}$APK_PATH"

    fun shutdown() {
        if (!started) return
        started = false
        runCatching { http.shutdown() }
        runCatching { https.shutdown() }
        trustStore?.delete()
    }

    /** PKCS12 trust store (password "changeit") holding the root that signed the HTTPS server's certificate. */
    fun trustStoreFile(): File = synchronized(lock) {
        trustStore ?: File.createTempFile("selvaro-stub-trust", ".p12").also { file ->
            file.deleteOnExit()
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("selvaro-stub-root", root.certificate)
            file.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
            trustStore = file
        }
    }

    /** Back to the seed data and the default release, with no override, failure or logged request. */
    fun reset() = synchronized(lock) {
        state = StubState().apply { load(StubState.readSeed()) }
        api = StubApi(state, { "http://127.0.0.1:${http.port}" }, ::jsonResponse)
        release = Release(9, "1.0", PLACEHOLDER_APK, Instant.now())
        versionJsonOverride = null
        apkOverride = null
        failing = false
        log.clear()
    }

    fun publishRelease(versionCode: Long, versionName: String, apk: ByteArray) = synchronized(lock) {
        release = Release(versionCode, versionName, apk.copyOf(), Instant.now())
    }

    fun creditJstars(username: String, amount: Int): Unit = synchronized(lock) {
        requireNotNull(state.account(username)) { "No such user: $username" }.jstars += amount
    }

    /** The mail service stand-in: the last verification code sent to [email], if any. */
    fun lastMailedCode(email: String): String? = synchronized(lock) { state.mailbox[email.lowercase()]?.lastOrNull() }

    fun totpSecret(username: String): String? = synchronized(lock) { state.account(username)?.totpSecret }

    /** Bearer tokens currently valid for [username] (revoked ones are gone). */
    fun tokensOf(username: String): List<String> = synchronized(lock) {
        val id = state.account(username)?.id ?: return emptyList()
        state.tokens.filterValues { it == id }.keys.toList()
    }

    /** "METHOD path" of every request both servers received, oldest first. */
    val requests: List<String> get() = synchronized(lock) { log.toList() }

    // --- dispatch ---

    private fun dispatcher(handle: (RecordedRequest) -> MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
            log += "${request.method} ${request.path}"
            try {
                handle(request)
            } catch (e: Exception) {
                api.errorResponse(StubFail(500, "server_error", "Внутренняя ошибка сервера: ${e.javaClass.simpleName}."))
            }
        }
    }

    private fun dispatchHttp(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        return when {
            path.startsWith("/api/v1/") && failing ->
                api.errorResponse(StubFail(500, "server_error", "Сервер временно недоступен. Попробуйте позже."))
            path.startsWith("/api/v1/") -> api.handle(request)
            path == VERSION_PATH && request.method == "GET" -> versionJson()
            path == "/qgram/authorize" && request.method == "GET" -> api.qgramAuthorize(request)
            else -> notFound()
        }
    }

    private fun dispatchHttps(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        return when {
            path == APK_PATH && request.method == "GET" -> MockResponse()
                .setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(apkOverride ?: release.apk))
            path == VERSION_PATH && request.method == "GET" -> versionJson()
            else -> notFound()
        }
    }

    private fun versionJson(): MockResponse {
        versionJsonOverride?.let { return MockResponse().setHeader("Content-Type", "application/json").setBody(it) }
        val r = release
        return jsonResponse(200, mapOf(
            "version_code" to r.versionCode, "version_name" to r.versionName, "apk_url" to apkUrl,
            "sha256" to MessageDigest.getInstance("SHA-256").digest(r.apk).joinToString("") { "%02x".format(it) },
            "size_bytes" to r.apk.size.toLong(), "published_at" to iso(r.publishedAt),
        ))
    }

    private fun notFound() = api.errorResponse(StubFail(404, "not_found", "Страница не найдена."))

    private fun jsonResponse(status: Int, body: Any): MockResponse = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun checkStarted(server: MockWebServer = http): MockWebServer {
        check(started) { "SelvaroStub is not started" }
        return server
    }

    companion object {
        const val TRUST_STORE_PASSWORD = "changeit"
        const val APK_PATH = "/release/selvaro.apk"
        const val VERSION_PATH = "/release/version.json"
        /** Served as the APK until publishRelease is called; only its size and digest matter. */
        private val PLACEHOLDER_APK = "PK\u0003\u0004selvaro-stub-placeholder-apk".toByteArray()
    }
}
