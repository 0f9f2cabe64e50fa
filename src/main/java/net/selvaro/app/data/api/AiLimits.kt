/*
 * Carries AI usage and quota figures from API JSON, read by Gson.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class AiLimits(
    @SerializedName("usage_jtokens", alternate = ["usage_cost"]) val usageJtokens: Double = 0.0,
    @SerializedName("usage_tokens") val usageTokens: Long = 0,
    @SerializedName("spend_limit_jtokens", alternate = ["spend_limit"]) val spendLimitJtokens: Double = 0.0,
    @SerializedName("spend_remaining_jtokens", alternate = ["spend_remaining"]) val spendRemainingJtokens: Double = 0.0,
    @SerializedName("purchased_jtokens") val purchasedJtokens: Double = 0.0,
    @SerializedName("reset_seconds") val resetSeconds: Long = 0,
    @SerializedName("available_in_seconds") val availableInSeconds: Long = 0,
    @SerializedName("qgram_link_offer") val qgramLinkOffer: Boolean = false,
    @SerializedName("ad_required") val adRequired: Boolean = false
)
