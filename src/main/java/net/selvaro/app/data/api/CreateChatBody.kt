/*
 * Request body to create a chat, with an optional null-default title.
 */
package net.selvaro.app.data.api

data class CreateChatBody(val title: String? = null)
