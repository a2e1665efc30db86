/*
 * Pairs a poster's stored file with its headers and next-check value; equality compares all three.
 */
package com.galtedex.app

import java.io.File

data class StoredPoster(val file: File, val headers: PosterHeaders, val nextCheck: Long)
