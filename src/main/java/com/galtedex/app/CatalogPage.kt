/*
 * A catalog page; carousel passes the hero and additional featured series, plus items, into
 * homeCarousel.
 */
package com.galtedex.app

data class CatalogPage(val hero: Series?, val items: List<Series>, val nextCursor: String?, val totalApprox: Int? = null, val additionalFeatured: List<Series>? = null) { fun carousel(): List<Series> = homeCarousel(listOfNotNull(hero) + additionalFeatured.orEmpty(), items) }
