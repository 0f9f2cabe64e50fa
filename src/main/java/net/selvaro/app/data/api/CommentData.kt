/*
 * Wraps a single Comment under a comment key in a response.
 */
package net.selvaro.app.data.api

data class CommentData(val comment: Comment)
