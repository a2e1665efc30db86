/*
 * Carries the unchanged flag and headers of one poster response.
 */
package com.galtedex.app

internal data class PosterResponse(val unchanged: Boolean, val headers: PosterHeaders)
