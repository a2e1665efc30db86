/*
 * Adapts YueApi.home into a suspend function taking an optional kind.
 */
package com.galtedex.app

private class YueApiCatalogHome(private val api: YueApi) : suspend (String?) -> Home {
    override suspend fun invoke(kind: String?): Home = api.home(kind)
}
