package com.galtedex.app

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object ApiHttp {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Shares the pool and settings of client; only the read and call limits differ.
     */
    val detailClient: OkHttpClient = client.newBuilder()
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(22, TimeUnit.SECONDS)
        .build()

    /** HEAD probes of media manifests: same pool, shorter limits, since no body is read. */
    val mediaProbeClient: OkHttpClient = client.newBuilder()
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()
}
