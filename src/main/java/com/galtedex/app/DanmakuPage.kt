/*
 * One batch of comments, with a nullable cursor for fetching the next batch.
 */
package com.galtedex.app

data class DanmakuPage(
    val items: List<DanmakuComment>,
    val nextCursor: String?,
)
