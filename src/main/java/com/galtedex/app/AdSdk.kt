package com.galtedex.app

/** The ad SDKs the app can request from; only GroMore is built in. */
enum class AdSdk { gromore }
