/*
 * Captures all seven YueApi.requestOnce arguments at construction; each invoke sends them
 * unchanged and returns the resulting JSONObject.
 */
package com.galtedex.app

import org.json.JSONObject

/** 把一次请求封装为挂起函数。 */
private class YueApiRequestOnce(
    private val api: YueApi,
    private val path: String,
    private val body: Any?,
    private val post: Boolean,
    private val route: String,
    private val token: String?,
    private val detail: Boolean
) : suspend () -> JSONObject {
    override suspend fun invoke(): JSONObject = api.requestOnce(path, body, post, route, token, detail)
}
