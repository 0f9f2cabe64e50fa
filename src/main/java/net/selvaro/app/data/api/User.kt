/*
 * Gson maps a user JSON object onto this class, renaming snake_case keys through @SerializedName,
 * with nested objects for the subscription, the linked accounts, and ban and freeze state.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only id and username lack defaults: every flag defaults to false, the two counters to zero and
 * everything else to null, so building a User from Kotlin needs just those two values.
 */
data class User(
    val id: Long,
    val username: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("is_admin") val isAdmin: Boolean = false,
    @SerializedName("is_test_account") val isTestAccount: Boolean = false,
    @SerializedName("is_verified") val isVerified: Boolean = false,
    @SerializedName("qgram_verified") val qgramVerified: Boolean = false,
    val untrusted: Boolean = false,
    @SerializedName("account_dead") val accountDead: Boolean = false,
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("last_seen") val lastSeen: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val subscription: Subscription? = null,
    val roblox: RobloxAccount? = null,
    val qgram: QgramAccount? = null,
    val email: String? = null,
    @SerializedName("email_pending") val emailPending: String? = null,
    @SerializedName("email_verified") val emailVerified: Boolean = false,
    @SerializedName("totp_enabled") val totpEnabled: Boolean = false,
    @SerializedName("jstars_balance") val jstarsBalance: Int = 0,
    @SerializedName("purchased_jtokens") val purchasedJtokens: Double = 0.0,
    val ban: BanInfo? = null,
    val freeze: FreezeInfo? = null,
)
