// Replacement (stand-in) of the app's API server for local runs and tests: the in-memory data model,
// the seed loader and the JSON views of accounts, news and comments (keys as the app reads them).
package net.selvaro.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

internal const val ONLINE_WINDOW_SECONDS = 300L

internal fun iso(t: Instant?): String? = t?.truncatedTo(ChronoUnit.SECONDS)?.toString()

internal class StubFreeze(
    val reason: String,
    val frozenAt: Instant,
    val deleteAt: Instant?,
    var appealedAt: Instant? = null,
    var adminId: Long? = null,
)

internal class StubAccount(
    val id: Long,
    val username: String,
    var password: String,
    var email: String?,
    var emailPending: String?,
    var emailVerified: Boolean,
    val isAdmin: Boolean = false,
    val isVerified: Boolean = false,
    val createdAt: Instant = Instant.now(),
) {
    var totpSecret: String? = null
    var freeze: StubFreeze? = null
    var lastSeen: Instant? = null
    var qgramUsername: String? = null
    var qgramVerified = false
    var jstars = 0
    var purchasedJtokens = 0.0
    var paidPlan: String? = null
    var paidUntil: Instant? = null
    val following = mutableSetOf<Long>()
    var pendingCode: String? = null
    // AI usage: counted per 24-hour window that starts at the first request.
    var aiWindowStart: Instant? = null
    var aiRequests = 0
    var aiTokens = 0L

    val frozen get() = freeze != null
    fun activePlan(now: Instant = Instant.now()): String? = paidPlan?.takeIf { paidUntil?.isAfter(now) == true }
    fun online(now: Instant = Instant.now()) =
        lastSeen?.let { it.plusSeconds(ONLINE_WINDOW_SECONDS).isAfter(now) } ?: false
}

internal class StubNews(
    val id: Long, val authorId: Long, val title: String, val bodyText: String,
    val imageUrl: String?, val createdAt: Instant, val pinnedAt: Instant?,
) {
    val likes = mutableSetOf<Long>()
}

internal class StubComment(
    val id: Long, val newsId: Long, val parentId: Long?, val authorId: Long,
    val body: String, val createdAt: Instant,
) {
    val likes = mutableSetOf<Long>()
}

internal class StubAiMsg(val id: Long, val role: String, val content: String, val createdAt: Instant)

internal class StubChat(val id: Long, val ownerId: Long, var title: String, var updatedAt: Instant) {
    val messages = mutableListOf<StubAiMsg>()
}

internal class StubContactMsg(val id: Long, val senderId: Long, val body: String, val createdAt: Instant)

internal class StubThread(val id: Long, val userId: Long, val adminId: Long, val createdAt: Instant) {
    var status = "open"
    var updatedAt: Instant = createdAt
    val messages = mutableListOf<StubContactMsg>()
}

internal class StubQgramFlow(
    val id: Long, val token: String, val intent: String, val redirectUri: String,
    val expiresAt: Instant, val starterId: Long?,
) {
    var status = "pending"          // pending, success, cancelled_or_failed
    var accountId: Long? = null
    var exchangeCode: String? = null
    var consumed = false            // the access token is handed out once per flow
}

/** Everything the stub knows; guarded by the stub's single lock. */
internal class StubState {
    val accounts = linkedMapOf<Long, StubAccount>()
    val news = linkedMapOf<Long, StubNews>()
    val comments = linkedMapOf<Long, StubComment>()
    val chats = linkedMapOf<Long, StubChat>()
    val threads = linkedMapOf<Long, StubThread>()
    val tokens = linkedMapOf<String, Long>()          // bearer token -> account id
    val challenges = linkedMapOf<String, Long>()      // TOTP challenge token -> account id
    val qgramFlows = linkedMapOf<String, StubQgramFlow>()  // flow token -> flow
    val mailbox = linkedMapOf<String, MutableList<String>>()  // lower-case address -> codes sent
    private var lastId = 0L

    fun nextId(): Long = ++lastId

    fun account(username: String): StubAccount? = accounts.values.firstOrNull { it.username.equals(username, true) }

    fun load(seed: JsonObject) {
        fun JsonObject.s(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString
        fun JsonObject.t(key: String) = s(key)?.let(Instant::parse)
        fun JsonObject.b(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        fun JsonObject.l(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asLong
        fun JsonObject.arr(key: String): List<JsonObject> = (get(key) as? JsonArray)?.map { it.asJsonObject } ?: emptyList()
        fun idOf(username: String) = requireNotNull(account(username)) { "seed: unknown user $username" }.id

        for (u in seed.arr("users")) {
            val a = StubAccount(
                id = u.l("id")!!, username = u.s("username")!!, password = u.s("password")!!,
                email = u.s("email"), emailPending = u.s("email_pending"), emailVerified = u.b("email_verified"),
                isAdmin = u.b("is_admin"), isVerified = u.b("is_verified"),
                createdAt = u.t("created_at") ?: Instant.now(),
            )
            a.totpSecret = u.s("totp_secret")
            a.lastSeen = u.t("last_seen")
            a.qgramUsername = u.s("qgram_username")
            a.qgramVerified = u.b("qgram_verified")
            a.jstars = u.l("jstars")?.toInt() ?: 0
            (u.get("freeze") as? JsonObject)?.let {
                a.freeze = StubFreeze(it.s("reason")!!, it.t("frozen_at")!!, it.t("delete_at"), it.t("appealed_at"))
            }
            accounts[a.id] = a
        }
        for (f in seed.arr("follows")) accounts.getValue(idOf(f.s("follower")!!)).following += idOf(f.s("followee")!!)
        for (n in seed.arr("news")) {
            news[n.l("id")!!] = StubNews(n.l("id")!!, idOf(n.s("author")!!), n.s("title")!!, n.s("body_text") ?: "",
                n.s("image_url"), n.t("created_at")!!, n.t("pinned_at"))
        }
        for (l in seed.arr("news_likes")) news.getValue(l.l("news_id")!!).likes += idOf(l.s("user")!!)
        for (c in seed.arr("comments")) {
            val comment = StubComment(c.l("id")!!, c.l("news_id")!!, c.l("parent_id"), idOf(c.s("author")!!),
                c.s("body")!!, c.t("created_at")!!)
            (c.get("liked_by") as? JsonArray)?.forEach { comment.likes += idOf(it.asString) }
            comments[comment.id] = comment
        }
        lastId = (accounts.keys + news.keys + comments.keys).maxOrNull() ?: 0L
    }

    // --- JSON views (plain maps; Gson writes them with the app's snake_case keys) ---

    fun subscriptionJson(a: StubAccount): Map<String, Any?>? = a.activePlan()?.let {
        mapOf("plan" to it, "badge" to PLAN_BADGES[it], "until" to iso(a.paidUntil))
    }

    fun freezeJson(a: StubAccount): Map<String, Any?>? = a.freeze?.let {
        mapOf("active" to true, "reason" to it.reason, "frozen_at" to iso(it.frozenAt),
            "delete_at" to iso(it.deleteAt), "appealed_at" to iso(it.appealedAt), "admin_id" to it.adminId)
    }

    /** Public profile; [full] adds the private fields only the account itself sees (me). */
    fun userJson(a: StubAccount, full: Boolean = false): Map<String, Any?> {
        val m = linkedMapOf<String, Any?>(
            "id" to a.id, "username" to a.username, "avatar_url" to null,
            "is_admin" to a.isAdmin, "is_test_account" to false, "is_verified" to a.isVerified,
            "qgram_verified" to a.qgramVerified, "untrusted" to false, "account_dead" to false,
            "is_online" to a.online(), "last_seen" to iso(a.lastSeen), "created_at" to iso(a.createdAt),
            "subscription" to subscriptionJson(a),
            "qgram" to mapOf("linked" to (a.qgramUsername != null), "username" to a.qgramUsername, "public" to false),
        )
        if (full) m += mapOf(
            "email" to a.email, "email_pending" to a.emailPending, "email_verified" to a.emailVerified,
            "totp_enabled" to (a.totpSecret != null), "jstars_balance" to a.jstars,
            "purchased_jtokens" to a.purchasedJtokens, "ban" to mapOf("active" to false),
            "freeze" to freezeJson(a),
        )
        return m
    }

    fun authorJson(id: Long): Map<String, Any?> {
        val a = accounts.getValue(id)
        return mapOf("id" to a.id, "username" to a.username, "avatar_url" to null,
            "is_verified" to a.isVerified, "qgram_verified" to a.qgramVerified, "untrusted" to false)
    }

    fun statsJson(a: StubAccount) = mapOf(
        "followers_count" to accounts.values.count { a.id in it.following },
        "following_count" to a.following.size,
        "comments_count" to comments.values.count { it.authorId == a.id },
    )

    fun newsJson(n: StubNews, viewer: StubAccount?) = mapOf(
        "id" to n.id, "title" to n.title, "body_html" to "<p>${htmlEscape(n.bodyText)}</p>", "body_text" to n.bodyText,
        "image_url" to n.imageUrl, "created_at" to iso(n.createdAt), "pinned_at" to iso(n.pinnedAt),
        "likes_count" to n.likes.size, "liked_by_me" to (viewer != null && viewer.id in n.likes),
        "comments_count" to comments.values.count { it.newsId == n.id }, "author" to authorJson(n.authorId),
    )

    fun commentJson(c: StubComment, viewer: StubAccount?) = mapOf(
        "id" to c.id, "news_id" to c.newsId, "parent_id" to c.parentId, "body" to c.body,
        "created_at" to iso(c.createdAt), "likes_count" to c.likes.size,
        "liked_by_me" to (viewer != null && viewer.id in c.likes),
        "can_delete" to (viewer?.id == c.authorId), "author" to authorJson(c.authorId),
    )

    companion object {
        val PLAN_BADGES = mapOf("go" to "Go", "plus" to "Plus")

        fun readSeed(): JsonObject {
            val text = StubState::class.java.getResourceAsStream("/seed.json")?.use { it.readBytes().decodeToString() }
                ?: File("stubs/seed.json").takeIf { it.isFile }?.readText()
                ?: error("seed.json not found on the classpath nor at stubs/seed.json")
            return JsonParser.parseString(text).asJsonObject
        }
    }
}

internal fun htmlEscape(s: String) =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

internal fun JsonElement?.stringOrNull(): String? = this?.takeIf { it.isJsonPrimitive }?.asString
