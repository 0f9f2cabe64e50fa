/*
 * Describes a published app build: version, APK download URL, SHA-256 value and size in bytes,
 * read from JSON.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class AppVersionInfo(
    @SerializedName("version_code") val versionCode: Long,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("apk_url") val apkUrl: String,
    val sha256: String,
    @SerializedName("size_bytes") val sizeBytes: Long,
    @SerializedName("published_at") val publishedAt: String? = null
)
