/*
 * Lazily builds one shared YueApi with a catalog cache directory, attaching an AccountManager
 * before storing it; synchronized against concurrent callers.
 */
package com.galtedex.app

import android.content.Context
import java.io.File

object YueRuntime {
    private var instance: YueApi? = null
    @Synchronized fun api(context: Context): YueApi = instance ?: YueApi("https://app.example", File(context.cacheDir, "catalog-v1")).also { api ->
        AccountManager(context.applicationContext, api); instance = api
    }
}
