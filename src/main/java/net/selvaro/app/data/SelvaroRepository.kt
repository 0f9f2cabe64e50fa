/*
 * Wraps the Retrofit API and an OkHttp client so the app gets domain results or a single
 * ApiException type, and manages the stored access token. Most calls go through execute, which
 * unwraps the ApiEnvelope, maps network and parse failures to coded errors, and clears the token
 * on a 401 outside the auth paths. Self-update is a two-step flow: appVersion fetches and
 * validates version info, then downloadUpdate streams the APK into a partial file while checking
 * size and SHA-256 before moving it into place. The create factory builds the shared client, whose
 * interceptor attaches the bearer token to every request except the release download and the
 * login-type auth endpoints.
 */
package net.selvaro.app.data

import android.os.Build
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.selvaro.app.data.api.ActionResult
import net.selvaro.app.data.api.AiChatData
import net.selvaro.app.data.api.AiChatListData
import net.selvaro.app.data.api.ApiEnvelope
import net.selvaro.app.data.api.ApiError
import net.selvaro.app.data.api.AppVersionInfo
import net.selvaro.app.data.api.AuthResult
import net.selvaro.app.data.api.CodeBody
import net.selvaro.app.data.api.CommentBody
import net.selvaro.app.data.api.CommentData
import net.selvaro.app.data.api.ContactAdminsData
import net.selvaro.app.data.api.ContactMessageBody
import net.selvaro.app.data.api.ContactMessageCreated
import net.selvaro.app.data.api.ContactThreadCreated
import net.selvaro.app.data.api.ContactThreadData
import net.selvaro.app.data.api.ContactThreadsData
import net.selvaro.app.data.api.CreateChatBody
import net.selvaro.app.data.api.CreateChatData
import net.selvaro.app.data.api.CurrencyData
import net.selvaro.app.data.api.CurrencyPurchaseData
import net.selvaro.app.data.api.EmailBody
import net.selvaro.app.data.api.FollowData
import net.selvaro.app.data.api.SelvaroApi
import net.selvaro.app.data.api.LikeData
import net.selvaro.app.data.api.LoginBody
import net.selvaro.app.data.api.MeData
import net.selvaro.app.data.api.NewsDetailData
import net.selvaro.app.data.api.NewsPage
import net.selvaro.app.data.api.PresenceData
import net.selvaro.app.data.api.QgramBody
import net.selvaro.app.data.api.QgramExchange
import net.selvaro.app.data.api.QgramExchangeBody
import net.selvaro.app.data.api.QgramFlow
import net.selvaro.app.data.api.QgramPollBody
import net.selvaro.app.data.api.RegisterBody
import net.selvaro.app.data.api.SendMessageBody
import net.selvaro.app.data.api.SendMessageData
import net.selvaro.app.data.api.TotpBody
import net.selvaro.app.data.api.UserDetailData
import net.selvaro.app.data.api.UsersData
import net.selvaro.app.data.api.VerificationData
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds no mutable state of its own; session state lives entirely in tokenStore, which the
 * interceptor built in create reads on each request.
 */
class SelvaroRepository(
    private val api: SelvaroApi,
    private val tokenStore: SecureTokenStore,
    private val gson: Gson,
    private val client: OkHttpClient,
    private val releaseHost: String
) {
    /**
     * Only checks that a token is stored, not that the server still accepts it; execute clears it
     * after a qualifying 401.
     */
    fun isSignedIn(): Boolean = tokenStore.token != null
    /**
     * The trim drops the joining space when either Build field is empty.
     */
    val deviceName: String get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    suspend fun appVersion(): AppVersionInfo {
        // CancellationException is rethrown first so coroutine cancellation is not turned into an
        // ApiException; other non-IO failures, such as a body that cannot be converted, become
        // invalid_version_response.
        val response = try {
            api.appVersion()
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            throw ApiException("Нет соединения с portal.example. Проверьте интернет.", "network_error")
        } catch (error: Throwable) {
            throw ApiException("Сервер версий вернул некорректный ответ.", "invalid_version_response")
        }
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            throw ApiException(
                "Не удалось проверить версию приложения (${response.code()}).",
                "version_http_${response.code()}",
                response.code()
            )
        }
        // A successful response is still rejected unless its version, size, hash and APK link pass
        // validation.
        validateVersionInfo(body)
        return body
    }

    /**
     * Runs on the IO dispatcher because the OkHttp call is executed synchronously; onProgress
     * receives percentages from 0 to 100, each value once, and target is returned only after size
     * and checksum match.
     */
    suspend fun downloadUpdate(
        info: AppVersionInfo,
        target: File,
        onProgress: suspend (Int) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // Info is validated again here, so info not obtained through appVersion is held to the
        // same rules.
        validateVersionInfo(info)
        val url = requireValidReleaseUrl(info.apkUrl)
        if (info.sizeBytes > MAX_APK_BYTES) {
            throw ApiException("Файл обновления слишком большой.", "apk_too_large")
        }
        val directory = target.parentFile
            ?: throw ApiException("Не удалось выбрать папку обновлений.", "apk_write_failed")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw ApiException("Не удалось создать папку обновлений.", "apk_write_failed")
        }

        // Bytes go to a sibling ".part" file so target never holds a partial or unverified APK.
        val partial = File(directory, "${target.name}.part")
        // Removes any leftover partial file before writing a fresh one.
        partial.delete()
        try {
            client.newCall(Request.Builder()
                .url(url)
                .header("Accept", APK_MIME_TYPE)
                .header("Cache-Control", "no-cache")
                .build()
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    throw ApiException(
                        "Не удалось скачать обновление (${response.code}).",
                        "apk_http_${response.code}",
                        response.code
                    )
                }
                // response.request is the final request after redirects, so a redirect to another
                // host or path is rejected here.
                requireValidReleaseUrl(response.request.url.toString())
                val body = response.body ?: throw ApiException(
                    "Сервер вернул пустой файл обновления.",
                    "empty_apk"
                )
                // An unknown length is reported as -1 and passes; a known length must equal
                // sizeBytes exactly, e.g. 10485760 declared against 10485761 fails.
                if (body.contentLength() > MAX_APK_BYTES ||
                    body.contentLength() >= 0L && body.contentLength() != info.sizeBytes
                ) {
                    throw ApiException(
                        "Размер APK не совпадает с version.json.",
                        "apk_size_mismatch"
                    )
                }

                // The hash is computed over the same bytes written to disk, so no second read of
                // the file is needed.
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var lastProgress = -1
                body.byteStream().use { input ->
                    FileOutputStream(partial).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read.toLong()
                            // Guards against bodies with no declared length that keep streaming
                            // past the expected size.
                            if (downloaded > MAX_APK_BYTES || downloaded > info.sizeBytes) {
                                throw ApiException(
                                    "APK превышает ожидаемый размер.",
                                    "apk_size_mismatch"
                                )
                            }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            // For example 5242880 of 20971520 bytes gives 25; onProgress fires
                            // only when the whole percentage changes, not per buffer.
                            val progress = (downloaded * 100L / info.sizeBytes)
                                .toInt()
                                .coerceIn(0, 100)
                            if (progress != lastProgress) {
                                lastProgress = progress
                                onProgress(progress)
                            }
                        }
                        // Flushes the written bytes to storage before the file is checked and
                        // renamed.
                        output.fd.sync()
                    }
                }

                // Catches a stream that ended early, which the per-read check cannot detect.
                if (downloaded != info.sizeBytes) {
                    throw ApiException("APK скачан неполностью.", "apk_size_mismatch")
                }
                // Hex-encodes each byte as two lowercase digits in the US locale; the comparison
                // below ignores case because the regex allows uppercase.
                val checksum = digest.digest().joinToString("") { byte ->
                    "%02x".format(Locale.US, byte.toInt() and 0xff)
                }
                if (!checksum.equals(info.sha256, ignoreCase = true)) {
                    throw ApiException(
                        "Контрольная сумма APK не совпала.",
                        "apk_checksum_mismatch"
                    )
                }
            }

            // A stale target is removed first; if the rename fails, the partial file is copied
            // over and then deleted.
            target.delete()
            if (!partial.renameTo(target)) {
                partial.copyTo(target, overwrite = true)
                partial.delete()
            }
            // Reports 100 again after the file is in place.
            onProgress(100)
            target
        } catch (error: CancellationException) {
            partial.delete()
            throw error
        } catch (error: ApiException) {
            partial.delete()
            throw error
        } catch (error: IOException) {
            partial.delete()
            throw ApiException("Загрузка обновления прервалась. Проверьте интернет.", "network_error")
        } catch (error: Throwable) {
            partial.delete()
            throw ApiException(
                error.message ?: "Не удалось сохранить обновление.",
                "apk_write_failed"
            )
        }
    }

    suspend fun login(username: String, password: String): AuthResult =
        execute { api.login(LoginBody(username.trim(), password, deviceName)) }

    suspend fun register(
        username: String,
        email: String,
        password: String,
        referralCode: String?
    ): AuthResult = execute {
        // A blank or missing referral code is sent as null.
        api.register(RegisterBody(
            username = username.trim(),
            email = email.trim(),
            password = password,
            deviceName = deviceName,
            referralCode = referralCode?.trim()?.takeIf { it.isNotBlank() }
        ))
    }

    suspend fun confirmTotp(challenge: String, code: String): AuthResult =
        execute { api.totp(TotpBody(challenge, code.trim())) }

    suspend fun qgramFlow(intent: String): QgramFlow =
        execute { api.qgram(QgramBody(intent)) }

    suspend fun exchangeQgram(code: String): QgramExchange =
        execute { api.qgramExchange(QgramExchangeBody(code, deviceName)) }

    suspend fun pollQgram(flowToken: String): QgramExchange =
        execute { api.qgramPoll(QgramPollBody(flowToken, deviceName)) }

    /**
     * If the result has no token, it throws and the stored token is left as it was.
     */
    fun acceptAuth(result: AuthResult) {
        tokenStore.saveToken(result.accessToken
            ?: throw ApiException("Сервер не вернул токен."))
    }

    fun acceptQgram(result: QgramExchange) {
        tokenStore.saveToken(result.accessToken
            ?: throw ApiException("QGram не вернул токен входа."))
    }

    /**
     * Failures of the server call are swallowed by runCatching, so the local token is cleared in
     * every case.
     */
    suspend fun logout() {
        runCatching { execute { api.logout() } }
        tokenStore.clear()
    }

    fun clearSession() = tokenStore.clear()

    suspend fun me(): MeData = execute { api.me() }

    suspend fun contactAdmins(): ContactAdminsData = execute { api.contactAdmins() }

    suspend fun contactThreads(): ContactThreadsData = execute { api.contactThreads() }

    suspend fun contactThread(id: Long): ContactThreadData = execute { api.contactThread(id) }

    suspend fun createContactThread(adminId: Long, body: String): ContactThreadCreated =
        execute { api.createContactThread(ContactMessageBody(body.trim(), adminId)) }

    suspend fun sendContactMessage(threadId: Long, body: String): ContactMessageCreated =
        execute { api.sendContactMessage(threadId, ContactMessageBody(body.trim())) }

    suspend fun presence(): PresenceData = execute { api.presence() }

    suspend fun users(query: String = ""): UsersData =
        execute { api.users(query.trim()) }

    suspend fun user(id: Long): UserDetailData =
        execute { api.user(id) }

    suspend fun followUser(id: Long): FollowData =
        execute { api.followUser(id) }

    suspend fun news(page: Int = 1): NewsPage =
        execute { api.news(page) }

    suspend fun newsDetail(id: Long): NewsDetailData =
        execute { api.newsDetail(id) }

    suspend fun likeNews(id: Long): LikeData =
        execute { api.likeNews(id) }

    suspend fun likeComment(id: Long): LikeData =
        execute { api.likeComment(id) }

    suspend fun addComment(
        newsId: Long,
        text: String,
        parentId: Long? = null
    ): CommentData =
        execute { api.comment(newsId, CommentBody(text.trim(), parentId)) }

    suspend fun deleteComment(id: Long): ActionResult =
        execute { api.deleteComment(id) }

    suspend fun aiChats(): AiChatListData =
        execute { api.aiChats() }

    /**
     * A blank title is sent as null, the same as passing no title.
     */
    suspend fun createAiChat(title: String? = null): CreateChatData =
        execute { api.createAiChat(CreateChatBody(title?.trim()?.ifBlank { null })) }

    suspend fun aiChat(id: Long): AiChatData =
        execute { api.aiChat(id) }

    suspend fun sendAiMessage(
        id: Long,
        content: String,
        adViewed: Boolean
    ): SendMessageData =
        execute { api.sendAiMessage(id, SendMessageBody(content.trim(), adViewed)) }

    /**
     * A blank email becomes null in the request body.
     */
    suspend fun sendVerification(email: String?): VerificationData =
        execute { api.sendVerification(EmailBody(email?.trim()?.takeIf { it.isNotBlank() })) }

    suspend fun confirmVerification(code: String): VerificationData =
        execute { api.confirmVerification(CodeBody(code.trim())) }

    suspend fun currencyProducts(): CurrencyData =
        execute { api.currencyProducts() }

    suspend fun buyCurrencyProduct(productId: String): CurrencyPurchaseData =
        execute { api.currencyBuy(productId) }

    /**
     * Returns data only when the HTTP status is successful, the envelope's ok flag is true and
     * data is non-null; any other combination ends in ApiException carrying the HTTP code.
     */
    private suspend fun <T> execute(call: suspend () -> Response<ApiEnvelope<T>>): T {
        val response = try {
            call()
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            throw ApiException("Нет соединения с portal.example. Проверьте интернет.",
                "network_error")
        } catch (error: Throwable) {
            throw ApiException("Не удалось обработать ответ portal.example. Обновите данные и попробуйте снова.",
                "invalid_response")
        }

        // A body is present only for 2xx responses; on errors the message comes from errorBody
        // instead.
        val body = response.body()
        if (response.isSuccessful && body?.ok == true && body.data != null) return body.data

        // The envelope's own error is preferred; otherwise the raw error body is parsed as an
        // ErrorEnvelope, and a body that cannot be parsed yields null.
        val error = body?.error ?: response.errorBody()?.string()?.let {
            runCatching { gson.fromJson(it, ErrorEnvelope::class.java).error }.getOrNull()
        }
        // A 401 outside the auth endpoints means the stored session is no longer valid.
        if (response.code() == 401 && !response.raw().request.url.encodedPath.contains("/auth/")) {
            tokenStore.clear()
        }
        // With no parsed error, for example an unparseable body on a 503, the message names the
        // status and the code becomes http_503.
        throw ApiException(error?.message ?: "Ошибка сервера (${response.code()}).",
            error?.code ?: "http_${response.code()}", response.code())
    }

    /**
     * Each failure throws invalid_version_response, except a bad APK link, which throws
     * invalid_apk_url.
     */
    private fun validateVersionInfo(info: AppVersionInfo) {
        if (
            info.versionCode <= 0L ||
            info.versionName.isBlank()
        ) {
            throw ApiException(
                "В version.json указана некорректная версия.",
                "invalid_version_response"
            )
        }
        // sizeBytes must be positive and at most MAX_APK_BYTES; this also keeps the division in
        // the progress calculation nonzero.
        if (info.sizeBytes <= 0L || info.sizeBytes > MAX_APK_BYTES) {
            throw ApiException(
                "В version.json указан некорректный размер APK.",
                "invalid_version_response"
            )
        }
        if (!SHA_256_REGEX.matches(info.sha256)) {
            throw ApiException(
                "В version.json указана некорректная SHA-256.",
                "invalid_version_response"
            )
        }
        requireValidReleaseUrl(info.apkUrl)
    }

    /**
     * Requires HTTPS, the exact host taken from baseUrl, and the exact release path; encodedPath
     * excludes the query, so a query string does not affect the check.
     */
    private fun requireValidReleaseUrl(value: String): HttpUrl {
        val url = value.toHttpUrlOrNull()
            ?: throw ApiException("В version.json указана некорректная ссылка на APK.", "invalid_apk_url")
        if (!url.isHttps || url.host != releaseHost || url.encodedPath != RELEASE_APK_PATH) {
            throw ApiException("Ссылка на APK не принадлежит portal.example.", "invalid_apk_url")
        }
        return url
    }

    /**
     * Shape used to parse error bodies; error defaults to null when the JSON has no error field.
     */
    private data class ErrorEnvelope(val error: ApiError? = null)

    companion object {
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val RELEASE_APK_PATH = "/release/selvaro.apk"
        /**
         * 200 MiB, which is 209715200 bytes.
         */
        private const val MAX_APK_BYTES = 200L * 1024L * 1024L
        /**
         * Exactly 64 hex digits in either case, anchored at both ends.
         */
        private val SHA_256_REGEX = Regex("^[0-9a-fA-F]{64}$")

        /**
         * Builds one OkHttpClient shared by Retrofit and by downloadUpdate, so the APK download
         * also passes through the auth interceptor.
         */
        fun create(baseUrl: String, tokenStore: SecureTokenStore): SelvaroRepository {
            val gson = Gson()
            val authInterceptor = Interceptor { chain ->
                val original = chain.request()
                // substringAfter returns the whole path when "/api/v1/" is absent, so such a path
                // matches none of the listed endpoints.
                val path = original.url.encodedPath.substringAfter("/api/v1/")
                // Paths under /release/ and the five listed auth endpoints are sent without a
                // token; every other request gets one when a token is stored.
                val publicRequest = original.url.encodedPath.startsWith("/release/") ||
                    path in setOf("auth/login", "auth/register", "auth/totp",
                    "auth/qgram/exchange", "auth/qgram/poll")
                // With no token, or for a public request, the original request goes out unchanged,
                // which also means no Accept header is added.
                val request = (if (publicRequest) null else tokenStore.token)?.let {
                    original.newBuilder()
                        .header("Authorization", "Bearer $it")
                        .header("Accept", "application/json")
                        .build()
                } ?: original
                chain.proceed(request)
            }
            // The timeouts apply to both API calls and the APK download.
            val client = OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
            // The release URL check accepts only this host, so the APK must be served from the
            // same host as the API base URL.
            val releaseHost = baseUrl.toHttpUrl().host
            return SelvaroRepository(
                retrofit.create(SelvaroApi::class.java),
                tokenStore,
                gson,
                client,
                releaseHost
            )
        }
    }
}
