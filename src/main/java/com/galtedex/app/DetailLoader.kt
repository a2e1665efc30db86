/*
 * Loads a page's series detail and completes its initialDetail with the outcome wrapped in a
 * Result.
 */
package com.galtedex.app

import java.util.concurrent.CancellationException

internal class DetailLoader(private val api: YueApi) {
  suspend operator fun invoke(page: MediaPage) {
    val id = page.seriesId ?: return
    try {
      page.initialDetail.complete(Result.success(api.openDetail(id)))
    } catch (error: CancellationException) {
      // Cancellation is rethrown so it is not stored as a failed load.
      throw error
    } catch (error: Exception) {
      page.initialDetail.complete(Result.failure(error))
    }
  }
}
