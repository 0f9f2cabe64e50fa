/*
 * Response carrying the new thread's id from the thread_id JSON key.
 */
package net.selvaro.app.data.api

import com.google.gson.annotations.SerializedName

data class ContactThreadCreated(
    @SerializedName("thread_id") val threadId: Long,
)
