/*
 * Declares the backend's Retrofit endpoints as suspend functions, each returning a raw Response so
 * callers can check the HTTP status before reading the body. Every endpoint except appVersion
 * wraps its payload in ApiEnvelope. Paths without a leading slash resolve against the base URL
 * path. login, register and totp share AuthResult, while qgramExchange and qgramPoll both yield
 * QgramExchange.
 */
package net.selvaro.app.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SelvaroApi {

    /** Актуальная версия APK (release/version.json от корня сайта). */
    @GET("/release/version.json")
    suspend fun appVersion(): Response<AppVersionInfo>

    /**
     * Both parameters have defaults, so news() requests news?page=1&per_page=20.
     */
    @GET("news")
    suspend fun news(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20,
    ): Response<ApiEnvelope<NewsPage>>

    @GET("news/{id}")
    suspend fun newsDetail(@Path("id") id: Long): Response<ApiEnvelope<NewsDetailData>>

    @POST("auth/login")
    suspend fun login(@Body body: LoginBody): Response<ApiEnvelope<AuthResult>>

    @POST("auth/register")
    suspend fun register(@Body body: RegisterBody): Response<ApiEnvelope<AuthResult>>

    @POST("auth/totp")
    suspend fun totp(@Body body: TotpBody): Response<ApiEnvelope<AuthResult>>

    @POST("auth/qgram")
    suspend fun qgram(@Body body: QgramBody): Response<ApiEnvelope<QgramFlow>>

    /**
     * Returns the same QgramExchange type as qgramPoll, so callers can handle both results with
     * one code path.
     */
    @POST("auth/qgram/exchange")
    suspend fun qgramExchange(@Body body: QgramExchangeBody): Response<ApiEnvelope<QgramExchange>>

    @POST("auth/qgram/poll")
    suspend fun qgramPoll(@Body body: QgramPollBody): Response<ApiEnvelope<QgramExchange>>

    /**
     * Sends no request body and returns only an ActionResult.
     */
    @POST("auth/logout")
    suspend fun logout(): Response<ApiEnvelope<ActionResult>>

    @POST("news/{id}/like")
    suspend fun likeNews(@Path("id") id: Long): Response<ApiEnvelope<LikeData>>

    @POST("comments/{id}/like")
    suspend fun likeComment(@Path("id") id: Long): Response<ApiEnvelope<LikeData>>

    /**
     * The id is the news item the CommentBody is attached to, not a comment id; deleteComment and
     * likeComment take comment ids instead.
     */
    @POST("news/{id}/comments")
    suspend fun comment(
        @Path("id") id: Long,
        @Body body: CommentBody,
    ): Response<ApiEnvelope<CommentData>>

    @GET("me")
    suspend fun me(): Response<ApiEnvelope<MeData>>

    /**
     * A POST with no body that returns PresenceData.
     */
    @POST("presence")
    suspend fun presence(): Response<ApiEnvelope<PresenceData>>

    @DELETE("comments/{id}")
    suspend fun deleteComment(@Path("id") id: Long): Response<ApiEnvelope<ActionResult>>

    /**
     * The query defaults to an empty string, so users() still sends q with an empty value rather
     * than omitting it.
     */
    @GET("users")
    suspend fun users(@Query("q") query: String = ""): Response<ApiEnvelope<UsersData>>

    @GET("users/{id}")
    suspend fun user(@Path("id") id: Long): Response<ApiEnvelope<UserDetailData>>

    @POST("users/{id}/follow")
    suspend fun followUser(@Path("id") id: Long): Response<ApiEnvelope<FollowData>>

    @GET("contact/admins")
    suspend fun contactAdmins(): Response<ApiEnvelope<ContactAdminsData>>

    @GET("contact/threads")
    suspend fun contactThreads(): Response<ApiEnvelope<ContactThreadsData>>

    @GET("contact/threads/{id}")
    suspend fun contactThread(@Path("id") id: Long): Response<ApiEnvelope<ContactThreadData>>

    /**
     * Uses the same ContactMessageBody type as sendContactMessage; that call adds a message to an
     * existing thread, chosen by its id.
     */
    @POST("contact/threads")
    suspend fun createContactThread(@Body body: ContactMessageBody): Response<ApiEnvelope<ContactThreadCreated>>

    @POST("contact/threads/{id}/messages")
    suspend fun sendContactMessage(
        @Path("id") id: Long,
        @Body body: ContactMessageBody,
    ): Response<ApiEnvelope<ContactMessageCreated>>

    @GET("ai/chats")
    suspend fun aiChats(): Response<ApiEnvelope<AiChatListData>>

    @POST("ai/chats")
    suspend fun createAiChat(@Body body: CreateChatBody): Response<ApiEnvelope<CreateChatData>>

    @GET("ai/chats/{id}")
    suspend fun aiChat(@Path("id") id: Long): Response<ApiEnvelope<AiChatData>>

    @POST("ai/chats/{id}/messages")
    suspend fun sendAiMessage(
        @Path("id") id: Long,
        @Body body: SendMessageBody,
    ): Response<ApiEnvelope<SendMessageData>>

    /**
     * Sends the EmailBody as is, even when its email is null; confirmVerification posts a
     * CodeBody, and both calls return VerificationData.
     */
    @POST("email/verification/send")
    suspend fun sendVerification(@Body body: EmailBody): Response<ApiEnvelope<VerificationData>>

    @POST("email/verification/confirm")
    suspend fun confirmVerification(@Body body: CodeBody): Response<ApiEnvelope<VerificationData>>

    @GET("currency/products")
    suspend fun currencyProducts(): Response<ApiEnvelope<CurrencyData>>

    /**
     * productId is a String path segment, matching the type of CurrencyProduct.id; the result
     * pairs the product with a wallet.
     */
    @POST("currency/products/{productId}/buy")
    suspend fun currencyBuy(@Path("productId") productId: String): Response<ApiEnvelope<CurrencyPurchaseData>>
}
