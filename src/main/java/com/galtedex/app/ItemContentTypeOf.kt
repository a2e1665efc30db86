package com.galtedex.app

// contentType 闭包，按 items[i] 求 contentType，告诉 LazyColumn 复用哪类 item 模板。
class ItemContentTypeOf(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * Items whose contentType results are equal can reuse each other's compositions.
     */
    override fun invoke(i: Int): Any = contentType(items[i])
}
