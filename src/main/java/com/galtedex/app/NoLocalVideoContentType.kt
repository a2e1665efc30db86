package com.galtedex.app

// 本地视频列表 items 的默认 contentType 闭包：恒为 null。
object NoLocalVideoContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all entries in one shared content type.
     */
    override fun invoke(it: Any?): Any? = null
}
