// Replacement (stand-in) of the app's API server for local runs and tests: the /api/v1/ endpoints and the
// QGram sign-in page. Every answer is computed from the in-memory StubState; callers hold the lock.
package net.selvaro.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** Free accounts get this many AI requests per window before an ad view is required. */
const val FREE_AI_REQUESTS = 3
const val DEFAULT_CHAT_TITLE = "Новый чат"
internal const val JTOKENS_PER_TOKEN = 0.01
internal val AI_WINDOW: Duration = Duration.ofHours(24)
internal val SPEND_LIMITS = mapOf("free" to 5.0, "go" to 50.0, "plus" to 200.0)
internal val QGRAM_FLOW_TTL: Duration = Duration.ofMinutes(10)

internal val PRODUCTS: List<Map<String, Any?>> = listOf(
    mapOf("id" to "sub_go", "kind" to "subscription", "title" to "Подписка Go на 30 дней", "price" to 300, "plan" to "go", "amount" to null),
    mapOf("id" to "sub_plus", "kind" to "subscription", "title" to "Подписка Plus на 30 дней", "price" to 900, "plan" to "plus", "amount" to null),
    mapOf("id" to "jtokens_10", "kind" to "tokens", "title" to "10 J-токенов", "price" to 100, "plan" to null, "amount" to 10.0),
    mapOf("id" to "jtokens_50", "kind" to "tokens", "title" to "50 J-токенов", "price" to 450, "plan" to null, "amount" to 50.0),
)

/** An error answer: {ok:false, error:{code, message}} with this HTTP status. */
internal class StubFail(val status: Int, val code: String, message: String) : Exception(message)

/** A success answer with a status other than 200. */
internal class StubReply(val status: Int, val data: Any)

private fun fail(status: Int, code: String, message: String): Nothing = throw StubFail(status, code, message)

private enum class Access { PUBLIC, USER, FROZEN_OK }

internal class StubCall(val url: HttpUrl, val body: JsonObject, val token: String?, val viewer: StubAccount?, val params: List<String>) {
    fun id(i: Int = 0) = params[i].toLong()
    val me get() = viewer!!
    fun query(name: String) = url.queryParameter(name)
    fun opt(key: String): String? = body.get(key).stringOrNull()
    fun req(key: String): String = opt(key)?.takeIf { it.isNotBlank() } ?: fail(422, "validation_error", "Не заполнено поле $key.")
    fun optLong(key: String): Long? = runCatching { body.get(key)?.takeIf { it.isJsonPrimitive }?.asLong }.getOrNull()
    fun flag(key: String): Boolean = body.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
}

private class Route(val method: String, pattern: String, val access: Access, val handler: (StubCall) -> Any) {
    val parts = pattern.split('/')
    /** Path parameters when the path matches; {id} segments must be numbers. */
    fun match(segments: List<String>): List<String>? {
        if (segments.size != parts.size) return null
        val params = mutableListOf<String>()
        for ((p, s) in parts.zip(segments)) when {
            p == "{id}" -> if (s.isNotEmpty() && s.all(Char::isDigit) && s.length < 19) params += s else return null
            p.startsWith("{") -> if (s.isNotEmpty()) params += s else return null
            p != s -> return null
        }
        return params
    }
}

internal class StubApi(private val s: StubState, private val httpRoot: () -> String, private val json: (Int, Any) -> MockResponse) {
    private val random = SecureRandom()
    private val usernameRe = Regex("^[A-Za-z0-9_]{3,32}$")
    private val emailRe = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    private val routes = listOf(
        Route("POST", "auth/register", Access.PUBLIC, ::register),
        Route("POST", "auth/login", Access.PUBLIC, ::login),
        Route("POST", "auth/totp", Access.PUBLIC, ::totp),
        Route("POST", "auth/qgram", Access.PUBLIC, ::qgramStart),
        Route("POST", "auth/qgram/exchange", Access.PUBLIC, ::qgramExchange),
        Route("POST", "auth/qgram/poll", Access.PUBLIC, ::qgramPoll),
        Route("POST", "auth/logout", Access.FROZEN_OK) { c -> s.tokens.remove(c.token); mapOf("success" to true) },
        Route("GET", "me", Access.FROZEN_OK, ::me),
        Route("POST", "presence", Access.FROZEN_OK, ::presence),
        Route("GET", "news", Access.PUBLIC, ::newsList),
        Route("GET", "news/{id}", Access.PUBLIC, ::newsDetail),
        Route("POST", "news/{id}/like", Access.USER, ::likeNews),
        Route("POST", "news/{id}/comments", Access.USER, ::addComment),
        Route("POST", "comments/{id}/like", Access.USER, ::likeComment),
        Route("DELETE", "comments/{id}", Access.USER, ::deleteComment),
        Route("GET", "users", Access.PUBLIC, ::users),
        Route("GET", "users/{id}", Access.PUBLIC, ::userDetail),
        Route("POST", "users/{id}/follow", Access.USER, ::follow),
        Route("GET", "ai/chats", Access.USER, ::aiChats),
        Route("POST", "ai/chats", Access.USER, ::createChat),
        Route("GET", "ai/chats/{id}", Access.USER, ::aiChat),
        Route("POST", "ai/chats/{id}/messages", Access.USER, ::sendAiMessage),
        Route("POST", "email/verification/send", Access.USER, ::sendVerification),
        Route("POST", "email/verification/confirm", Access.USER, ::confirmVerification),
        Route("GET", "currency/products", Access.USER, ::currency),
        Route("POST", "currency/products/{product}/buy", Access.USER, ::buy),
        Route("GET", "contact/admins", Access.FROZEN_OK, ::contactAdmins),
        Route("GET", "contact/threads", Access.FROZEN_OK, ::contactThreads),
        Route("GET", "contact/threads/{id}", Access.FROZEN_OK, ::contactThread),
        Route("POST", "contact/threads", Access.FROZEN_OK, ::createContactThread),
        Route("POST", "contact/threads/{id}/messages", Access.FROZEN_OK, ::sendContactMessage),
    )

    /** Handles one /api/v1/ request. */
    fun handle(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl!!
        val segments = url.pathSegments.drop(2)
        val matches = routes.mapNotNull { r -> r.match(segments)?.let { r to it } }
        val (route, params) = matches.firstOrNull { it.first.method == request.method }
            ?: if (matches.isEmpty()) fail(404, "not_found", "Метод API не найден.")
            else fail(405, "method_not_allowed", "Метод ${request.method} здесь не поддерживается.")
        val body = parseBody(request.body.readUtf8())
        val token = request.getHeader("Authorization")?.let { Regex("^Bearer\\s+(\\S+)$", RegexOption.IGNORE_CASE).find(it.trim()) }?.groupValues?.get(1)
        val viewer = token?.let { s.tokens[it] }?.let { s.accounts[it] }
        if (route.access != Access.PUBLIC && viewer == null) fail(401, "unauthorized", "Требуется вход в аккаунт.")
        if (route.access == Access.USER && viewer!!.frozen) fail(403, "account_frozen", "Аккаунт заморожен. Доступно только обращение к администрации.")
        when (val result = route.handler(StubCall(url, body, token, viewer, params))) {
            is StubReply -> json(result.status, mapOf("ok" to true, "data" to result.data))
            else -> json(200, mapOf("ok" to true, "data" to result))
        }
    } catch (e: StubFail) {
        errorResponse(e)
    }

    fun errorResponse(e: StubFail) = json(e.status, mapOf("ok" to false, "error" to mapOf("code" to e.code, "message" to e.message)))

    private fun parseBody(text: String): JsonObject {
        if (text.isBlank()) return JsonObject()
        val element = runCatching { JsonParser.parseString(text) }.getOrNull()
        return element?.takeIf { it.isJsonObject }?.asJsonObject
            ?: fail(400, "invalid_json", "Некорректный JSON в теле запроса.")
    }

    private fun secret(bytes: Int = 24) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun issueAuth(a: StubAccount) = linkedMapOf(
        "access_token" to secret().also { s.tokens[it] = a.id },
        "token_type" to "Bearer",
        "expires_at" to iso(Instant.now().plus(Duration.ofDays(30))),
        "user" to s.userJson(a, full = true),
    )

    private fun mailCode(a: StubAccount, address: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        a.pendingCode = code
        s.mailbox.getOrPut(address.lowercase()) { mutableListOf() } += code
    }

    private fun emailInUse(email: String, except: StubAccount? = null) = s.accounts.values.any {
        it !== except && (it.email.equals(email, true) || it.emailPending.equals(email, true))
    }

    // --- auth ---

    private fun register(c: StubCall): Any {
        val username = c.req("username").trim()
        val email = c.req("email").trim()
        val password = c.req("password")
        if (!usernameRe.matches(username)) fail(422, "invalid_username", "Имя пользователя: 3–32 символа, латиница, цифры или _.")
        if (!emailRe.matches(email)) fail(422, "invalid_email", "Некорректный адрес электронной почты.")
        if (password.length < 6) fail(422, "weak_password", "Пароль должен быть не короче 6 символов.")
        if (s.account(username) != null) fail(409, "username_taken", "Это имя пользователя уже занято.")
        if (emailInUse(email)) fail(409, "email_taken", "Эта почта уже используется.")
        c.opt("referral_code")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            if (s.account(it) == null) fail(422, "invalid_referral_code", "Реферальный код не найден.")
        }
        val a = StubAccount(s.nextId(), username, password, email = null, emailPending = email, emailVerified = false)
        s.accounts[a.id] = a
        mailCode(a, email)
        return StubReply(201, issueAuth(a) + ("email_sent" to true))
    }

    private fun login(c: StubCall): Any {
        val login = c.req("username").trim()
        val a = s.account(login) ?: s.accounts.values.firstOrNull { it.email.equals(login, true) }
        if (a == null || a.password != c.opt("password")) fail(401, "invalid_credentials", "Неверное имя пользователя или пароль.")
        if (a.totpSecret != null) {
            val challenge = secret().also { s.challenges[it] = a.id }
            return mapOf("requires_totp" to true, "challenge_token" to challenge)
        }
        return issueAuth(a)
    }

    private fun totp(c: StubCall): Any {
        val challenge = c.req("challenge_token")
        val a = s.challenges[challenge]?.let { s.accounts[it] }
            ?: fail(401, "invalid_challenge", "Сессия входа истекла. Войдите снова.")
        if (!totpMatches(a.totpSecret!!, c.opt("code") ?: "")) fail(401, "invalid_totp", "Неверный код двухфакторной проверки.")
        s.challenges.remove(challenge)
        return issueAuth(a)
    }

    private fun qgramStart(c: StubCall): Any {
        val flow = StubQgramFlow(s.nextId(), secret(), c.req("intent"), c.opt("redirect_uri")?.takeIf { it.isNotBlank() } ?: "selvaro://oauth/qgram",
            Instant.now().plus(QGRAM_FLOW_TTL), c.viewer?.takeIf { !it.frozen }?.id)
        s.qgramFlows[flow.token] = flow
        return mapOf("flow_id" to flow.id, "flow_token" to flow.token,
            "authorize_url" to "${httpRoot()}/qgram/authorize?flow=${flow.token}", "expires_at" to iso(flow.expiresAt))
    }

    /**
     * The QGram provider stand-in: GET /qgram/authorize?flow=<token>[&decision=deny]. Approving links
     * QGram to the account that started the flow, or signs in as the QGram seed user.
     */
    fun qgramAuthorize(request: RecordedRequest): MockResponse = try {
        val flow = s.qgramFlows[request.requestUrl!!.queryParameter("flow") ?: ""]
            ?: fail(404, "flow_not_found", "Запрос входа через QGram не найден.")
        if (flow.status == "pending") {
            if (flow.expiresAt.isBefore(Instant.now())) fail(410, "flow_expired", "Время входа через QGram истекло.")
            if (request.requestUrl!!.queryParameter("decision") == "deny") flow.status = "cancelled_or_failed"
            else {
                val a = flow.starterId?.let { s.accounts[it] } ?: qgramSeedAccount()
                if (a.qgramUsername == null) a.qgramUsername = a.username
                flow.status = "success"
                flow.accountId = a.id
            }
            flow.exchangeCode = secret(16)
        }
        val separator = if ('?' in flow.redirectUri) '&' else '?'
        MockResponse().setResponseCode(302)
            .setHeader("Location", "${flow.redirectUri}${separator}code=${flow.exchangeCode}&status=${flow.status}")
    } catch (e: StubFail) {
        errorResponse(e)
    }

    private fun qgramSeedAccount(): StubAccount = s.accounts.values.firstOrNull { it.qgramUsername == "qgram_user" }
        ?: StubAccount(s.nextId(), "qgram_user", secret(), null, null, false).also {
            it.qgramUsername = "qgram_user"; it.qgramVerified = true; s.accounts[it.id] = it
        }

    private fun qgramResult(flow: StubQgramFlow): Any {
        flow.consumed = true
        val a = flow.accountId?.let { s.accounts[it] }
        if (flow.status != "success" || a == null) return mapOf("pending" to false, "result_status" to flow.status, "intent" to flow.intent)
        val auth = issueAuth(a)
        return mapOf("pending" to false, "result_status" to "success", "intent" to flow.intent,
            "access_token" to auth["access_token"], "user" to auth["user"])
    }

    private fun qgramExchange(c: StubCall): Any {
        val code = c.opt("code")
        val flow = s.qgramFlows.values.firstOrNull { code != null && it.exchangeCode == code && !it.consumed }
            ?: fail(400, "invalid_exchange_code", "Код входа QGram недействителен или уже использован.")
        return qgramResult(flow)
    }

    private fun qgramPoll(c: StubCall): Any {
        val flow = s.qgramFlows[c.req("flow_token")] ?: fail(400, "invalid_flow", "Запрос входа через QGram не найден.")
        if (flow.consumed) fail(409, "flow_completed", "Вход через QGram уже завершён.")
        if (flow.status != "pending") return qgramResult(flow)
        val status = if (flow.expiresAt.isBefore(Instant.now())) "expired" else "pending"
        return mapOf("pending" to (status == "pending"), "result_status" to status, "intent" to flow.intent)
    }

    // --- account ---

    private fun me(c: StubCall): Any {
        val a = c.me
        val stats = s.statsJson(a)
        val achievements = listOfNotNull(
            ("Почта подтверждена" to "Адрес электронной почты подтверждён.").takeIf { a.emailVerified },
            ("Двойная защита" to "Включена двухфакторная аутентификация.").takeIf { a.totpSecret != null },
            ("Первый комментарий" to "Оставлен первый комментарий.").takeIf { stats.getValue("comments_count") > 0 },
            ("Есть подписчики" to "На вас подписан хотя бы один человек.").takeIf { stats.getValue("followers_count") > 0 },
            ("Подписчик" to "Оформлена подписка Go или Plus.").takeIf { a.activePlan() != null },
        ).map { mapOf("title" to it.first, "description" to it.second) }
        return mapOf("user" to s.userJson(a, full = true), "stats" to stats, "achievements" to achievements, "ai" to aiLimits(a))
    }

    private fun presence(c: StubCall): Any {
        c.me.lastSeen = Instant.now()
        return mapOf("is_online" to true, "last_seen" to iso(c.me.lastSeen))
    }

    // --- news and comments ---

    private fun newsList(c: StubCall): Any {
        val page = (c.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val perPage = (c.query("per_page")?.toIntOrNull() ?: 20).coerceIn(1, 50)
        val sorted = s.news.values.sortedWith(compareBy<StubNews> { it.pinnedAt == null }
            .thenByDescending { it.pinnedAt }.thenByDescending { it.createdAt }.thenByDescending { it.id })
        val pages = (sorted.size + perPage - 1) / perPage
        return mapOf(
            "items" to sorted.drop((page - 1) * perPage).take(perPage).map { s.newsJson(it, c.viewer) },
            "pagination" to mapOf("page" to page, "per_page" to perPage, "total" to sorted.size, "pages" to pages, "has_next" to (page < pages)),
        )
    }

    private fun news(id: Long) = s.news[id] ?: fail(404, "news_not_found", "Новость не найдена.")
    private fun comment(id: Long) = s.comments[id] ?: fail(404, "comment_not_found", "Комментарий не найден.")

    private fun newsDetail(c: StubCall): Any {
        val n = news(c.id())
        val comments = s.comments.values.filter { it.newsId == n.id }.sortedWith(compareBy({ it.createdAt }, { it.id }))
        return mapOf("news" to s.newsJson(n, c.viewer), "comments" to comments.map { s.commentJson(it, c.viewer) })
    }

    private fun toggle(likes: MutableSet<Long>, id: Long): Map<String, Any> {
        val liked = likes.add(id) || !likes.remove(id)
        return mapOf("liked" to liked, "likes_count" to likes.size)
    }

    private fun likeNews(c: StubCall): Any = toggle(news(c.id()).likes, c.me.id)
    private fun likeComment(c: StubCall): Any = toggle(comment(c.id()).likes, c.me.id)

    private fun addComment(c: StubCall): Any {
        val n = news(c.id())
        val text = c.opt("body")?.trim().orEmpty()
        if (text.isEmpty()) fail(422, "empty_comment", "Комментарий не может быть пустым.")
        if (text.length > 2000) fail(422, "comment_too_long", "Комментарий длиннее 2000 символов.")
        val parentId = c.optLong("parent_id")
        if (parentId != null && s.comments[parentId]?.newsId != n.id) fail(422, "invalid_parent", "Комментарий для ответа не найден.")
        val comment = StubComment(s.nextId(), n.id, parentId, c.me.id, text, Instant.now())
        s.comments[comment.id] = comment
        return StubReply(201, mapOf("comment" to s.commentJson(comment, c.me)))
    }

    private fun deleteComment(c: StubCall): Any {
        val comment = comment(c.id())
        if (comment.authorId != c.me.id) fail(403, "forbidden", "Удалять можно только свои комментарии.")
        // Replies go together with the comment they answer.
        val doomed = mutableSetOf(comment.id)
        while (s.comments.values.any { it.parentId in doomed && doomed.add(it.id) }) Unit
        doomed.forEach { s.comments.remove(it) }
        return mapOf("success" to true)
    }

    // --- people ---

    private fun users(c: StubCall): Any {
        val q = c.query("q")?.trim().orEmpty()
        return mapOf("items" to s.accounts.values.filter { it.username.contains(q, ignoreCase = true) }.take(50).map { s.userJson(it) })
    }

    private fun user(id: Long) = s.accounts[id] ?: fail(404, "user_not_found", "Пользователь не найден.")

    private fun userDetail(c: StubCall): Any {
        val a = user(c.id())
        return mapOf("user" to s.userJson(a), "stats" to s.statsJson(a), "viewer_follows" to (c.viewer?.following?.contains(a.id) == true))
    }

    private fun follow(c: StubCall): Any {
        val target = user(c.id())
        if (target.id == c.me.id) fail(422, "cannot_follow_self", "Нельзя подписаться на самого себя.")
        val following = c.me.following.add(target.id) || !c.me.following.remove(target.id)
        return mapOf("following" to following, "followers_count" to s.statsJson(target)["followers_count"])
    }

    // --- AI chats (the model is a stand-in that describes the message it got) ---

    private fun rollAiWindow(a: StubAccount, now: Instant = Instant.now()) {
        if (a.aiWindowStart?.plus(AI_WINDOW)?.isAfter(now) == false) {
            a.aiWindowStart = null; a.aiRequests = 0; a.aiTokens = 0
        }
    }

    private fun aiLimits(a: StubAccount): Map<String, Any> {
        rollAiWindow(a)
        val plan = a.activePlan()
        val limit = SPEND_LIMITS.getValue(plan ?: "free")
        val usage = a.aiTokens * JTOKENS_PER_TOKEN
        val remaining = (limit - usage).coerceAtLeast(0.0)
        val reset = a.aiWindowStart?.let { Duration.between(Instant.now(), it.plus(AI_WINDOW)).seconds.coerceAtLeast(0) } ?: 0L
        val exhausted = remaining <= 0.0 && a.purchasedJtokens <= 0.0
        return linkedMapOf(
            "usage_jtokens" to round2(usage), "usage_tokens" to a.aiTokens,
            "spend_limit_jtokens" to limit, "spend_remaining_jtokens" to round2(remaining),
            "purchased_jtokens" to round2(a.purchasedJtokens), "reset_seconds" to reset,
            "available_in_seconds" to (if (exhausted) reset else 0L),
            "qgram_link_offer" to (plan == null && a.qgramUsername == null),
            "ad_required" to (plan == null && a.aiRequests >= FREE_AI_REQUESTS),
        )
    }

    private fun round2(v: Double) = Math.round(v * 100) / 100.0

    private fun chatJson(chat: StubChat) = mapOf("id" to chat.id, "title" to chat.title, "updated_at" to iso(chat.updatedAt))
    private fun msgJson(m: StubAiMsg) = mapOf("id" to m.id, "role" to m.role, "content" to m.content, "created_at" to iso(m.createdAt))
    private fun ownChat(c: StubCall) = s.chats[c.id()]?.takeIf { it.ownerId == c.me.id } ?: fail(404, "chat_not_found", "Чат не найден.")

    private fun aiChats(c: StubCall): Any = mapOf(
        "items" to s.chats.values.filter { it.ownerId == c.me.id }
            .sortedWith(compareByDescending<StubChat> { it.updatedAt }.thenByDescending { it.id }).map(::chatJson),
        "limits" to aiLimits(c.me),
    )

    private fun createChat(c: StubCall): Any {
        val title = c.opt("title")?.trim()?.takeIf { it.isNotEmpty() }?.take(100) ?: DEFAULT_CHAT_TITLE
        val chat = StubChat(s.nextId(), c.me.id, title, Instant.now())
        s.chats[chat.id] = chat
        return StubReply(201, mapOf("chat" to chatJson(chat)))
    }

    private fun aiChat(c: StubCall): Any {
        val chat = ownChat(c)
        return mapOf("chat" to chatJson(chat), "messages" to chat.messages.map(::msgJson), "limits" to aiLimits(c.me))
    }

    private fun sendAiMessage(c: StubCall): Any {
        val chat = ownChat(c)
        val a = c.me
        val content = c.opt("content")?.trim().orEmpty()
        if (content.isEmpty()) fail(422, "empty_message", "Сообщение не может быть пустым.")
        if (content.length > 4000) fail(422, "message_too_long", "Сообщение длиннее 4000 символов.")
        val limits = aiLimits(a)
        if (limits["ad_required"] == true && !c.flag("ad_viewed")) {
            fail(403, "ad_required", "Бесплатные запросы закончились: посмотрите рекламу или оформите Go/Plus.")
        }
        if (limits["available_in_seconds"] != 0L) fail(429, "ai_limit_reached", "Лимит запросов к ИИ исчерпан. Попробуйте позже.")
        val words = content.split(Regex("\\s+")).size
        val reply = "Вы написали: «${content.take(200)}». В сообщении $words ${plural(words, "слово", "слова", "слов")}."
        val tokens = words + reply.split(Regex("\\s+")).size
        // Once the plan's allowance is spent, requests are paid from purchased J-tokens.
        if (limits["spend_remaining_jtokens"] == 0.0) a.purchasedJtokens = (a.purchasedJtokens - tokens * JTOKENS_PER_TOKEN).coerceAtLeast(0.0)
        a.aiTokens += tokens
        a.aiRequests++
        if (a.aiWindowStart == null) a.aiWindowStart = Instant.now()
        val now = Instant.now()
        if (chat.messages.isEmpty() && chat.title == DEFAULT_CHAT_TITLE) chat.title = content.replace(Regex("\\s+"), " ").take(40)
        val userMsg = StubAiMsg(s.nextId(), "user", content, now).also(chat.messages::add)
        val botMsg = StubAiMsg(s.nextId(), "assistant", reply, now).also(chat.messages::add)
        chat.updatedAt = now
        return mapOf("chat_id" to chat.id, "chat_title" to chat.title, "user_message" to msgJson(userMsg),
            "assistant_message" to msgJson(botMsg), "limits" to aiLimits(a), "requires_confirmation" to false)
    }

    private fun plural(n: Int, one: String, few: String, many: String) = when {
        n % 100 in 11..14 -> many
        n % 10 == 1 -> one
        n % 10 in 2..4 -> few
        else -> many
    }

    // --- e-mail verification (codes go to the mail stand-in, see SelvaroStub.lastMailedCode) ---

    private fun sendVerification(c: StubCall): Any {
        val a = c.me
        c.opt("email")?.trim()?.takeIf { it.isNotEmpty() }?.let { email ->
            if (!emailRe.matches(email)) fail(422, "invalid_email", "Некорректный адрес электронной почты.")
            if (a.emailVerified && a.email.equals(email, true)) fail(409, "already_verified", "Эта почта уже подтверждена.")
            if (emailInUse(email, except = a)) fail(409, "email_taken", "Эта почта уже используется.")
            a.emailPending = email
        }
        val target = a.emailPending ?: if (a.emailVerified) fail(409, "already_verified", "Почта уже подтверждена.")
            else fail(422, "email_required", "Укажите адрес электронной почты.")
        mailCode(a, target)
        return mapOf("confirmed" to false)
    }

    private fun confirmVerification(c: StubCall): Any {
        val a = c.me
        val pending = a.emailPending
        if (pending == null || a.pendingCode == null || c.opt("code")?.trim() != a.pendingCode) {
            fail(422, "invalid_code", "Неверный код подтверждения.")
        }
        a.email = pending; a.emailPending = null; a.emailVerified = true; a.pendingCode = null
        return mapOf("confirmed" to true)
    }

    // --- currency (prices in J-stars; only SelvaroStub.creditJstars adds J-stars) ---

    private fun currency(c: StubCall): Any = mapOf("balance" to c.me.jstars, "purchased_jtokens" to c.me.purchasedJtokens,
        "subscription" to s.subscriptionJson(c.me), "products" to PRODUCTS)

    private fun buy(c: StubCall): Any {
        val a = c.me
        val product = PRODUCTS.firstOrNull { it["id"] == c.params[0] } ?: fail(404, "product_not_found", "Товар не найден.")
        val price = product["price"] as Int
        if (a.jstars < price) fail(402, "insufficient_funds", "Недостаточно J-звёзд: нужно $price, на счёте ${a.jstars}.")
        a.jstars -= price
        if (product["kind"] == "subscription") {
            val plan = product["plan"] as String
            val now = Instant.now()
            val start = if (a.activePlan(now) == plan) a.paidUntil!! else now
            a.paidPlan = plan
            a.paidUntil = start.plus(Duration.ofDays(30))
        } else {
            a.purchasedJtokens += product["amount"] as Double
        }
        return mapOf("product" to product, "wallet" to mapOf("jstars_balance" to a.jstars, "purchased_jtokens" to a.purchasedJtokens,
            "paid_plan" to a.activePlan(), "paid_until" to iso(a.paidUntil.takeIf { a.activePlan() != null })))
    }

    // --- contact with the administration (the only place a frozen account may write) ---

    private fun threadJson(t: StubThread) = mapOf(
        "id" to t.id, "user_id" to t.userId, "admin_id" to t.adminId, "admin_username" to s.accounts.getValue(t.adminId).username,
        "status" to t.status, "last_message" to t.messages.lastOrNull()?.body,
        "created_at" to iso(t.createdAt), "updated_at" to iso(t.updatedAt),
    )

    private fun contactAdmins(c: StubCall): Any = mapOf(
        "admins" to s.accounts.values.filter { it.isAdmin && it.id != c.me.id }
            .map { mapOf("id" to it.id, "username" to it.username, "avatar_url" to null) },
        "is_freeze_appeal" to c.me.frozen,
    )

    private fun contactThreads(c: StubCall): Any = mapOf("items" to s.threads.values
        .filter { it.userId == c.me.id || it.adminId == c.me.id }
        .sortedWith(compareByDescending<StubThread> { it.updatedAt }.thenByDescending { it.id }).map(::threadJson))

    private fun ownThread(c: StubCall) = s.threads[c.id()]?.takeIf { it.userId == c.me.id || it.adminId == c.me.id }
        ?: fail(404, "thread_not_found", "Обращение не найдено.")

    private fun contactThread(c: StubCall): Any {
        val t = ownThread(c)
        return mapOf("thread" to threadJson(t), "messages" to t.messages.map { m ->
            val sender = s.accounts.getValue(m.senderId)
            mapOf("id" to m.id, "body" to m.body, "created_at" to iso(m.createdAt),
                "sender" to mapOf("id" to sender.id, "username" to sender.username, "is_admin" to sender.isAdmin))
        })
    }

    private fun contactBody(c: StubCall): String {
        val text = c.opt("body")?.trim().orEmpty()
        if (text.isEmpty()) fail(422, "empty_message", "Сообщение не может быть пустым.")
        if (text.length > 2000) fail(422, "message_too_long", "Сообщение длиннее 2000 символов.")
        return text
    }

    private fun post(t: StubThread, sender: StubAccount, text: String): StubContactMsg {
        val m = StubContactMsg(s.nextId(), sender.id, text, Instant.now())
        t.messages += m
        t.updatedAt = m.createdAt
        t.status = if (sender.id == t.adminId) "answered" else "open"
        // A frozen account's first message to the administration is its appeal.
        sender.freeze?.takeIf { it.appealedAt == null }?.let { it.appealedAt = m.createdAt; it.adminId = t.adminId }
        return m
    }

    private fun createContactThread(c: StubCall): Any {
        val text = contactBody(c)
        val admin = c.optLong("admin_id")?.let { s.accounts[it] }?.takeIf { it.isAdmin && it.id != c.me.id }
            ?: fail(422, "invalid_admin", "Администратор не найден.")
        val t = StubThread(s.nextId(), c.me.id, admin.id, Instant.now())
        s.threads[t.id] = t
        post(t, c.me, text)
        return StubReply(201, mapOf("thread_id" to t.id))
    }

    private fun sendContactMessage(c: StubCall): Any {
        val t = ownThread(c)
        val m = post(t, c.me, contactBody(c))
        return StubReply(201, mapOf("message_id" to m.id, "created_at" to iso(m.createdAt)))
    }
}
