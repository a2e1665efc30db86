package com.galtedex.app

// 离线番剧列表 items 的默认 contentType 闭包：恒为 null。
object NoOfflineContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all entries in one shared content type.
     */
    override fun invoke(it: Any?): Any? = null
}
