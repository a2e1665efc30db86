/*
 * Describes a series with required listing fields, while the optional details default to empty
 * strings, empty lists or null. episodeCount is stored on its own and is not derived from the
 * episodes list.
 */
package com.galtedex.app

data class Series(
    val id: String,
    val title: String,
    val coverUrl: String,
    val genres: String,
    val status: String,
    val episodeCount: Int,
    val rightsStatus: String,
    val synopsis: String = "",
    val year: Int? = null,
    val episodes: List<Episode> = emptyList(),
    val lines: List<Quality> = emptyList(),
    val region: String? = null,
    val score: Double? = null,
    val heat: Long? = null,
    val language: String? = null,
    val categoryId: String? = null,
    val remarks: String = "",
    val actors: String = "",
    val directors: String = "",
    val releaseDate: String = "",
)
