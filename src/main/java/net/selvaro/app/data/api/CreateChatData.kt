/*
 * Response wrapping the AiChat returned when a chat is created.
 */
package net.selvaro.app.data.api

data class CreateChatData(val chat: AiChat)
