package com.galtedex.app

/** The home feed: featured series for the carousel and one page of recommendations. */
data class Home(val featured: List<Series>, val recommendations: List<Series>, val nextCursor: String?)
