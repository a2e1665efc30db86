package com.galtedex.app

// key 闭包，i 是 LazyColumn 的 item 下标，返回 key(items[i]) 作为稳定 key。
class ItemKeyOf(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * An i outside items throws IndexOutOfBoundsException. LazyColumn keys must be unique.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
