package com.galtedex.app

/** One page of series; nextCursor is null on the last page. */
data class Page(val items: List<Series>, val nextCursor: String?, val totalApprox: Int? = null)
