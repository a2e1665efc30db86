/*
 * Lists the outcomes a video ad showing can end with.
 */
package com.galtedex.app

enum class VideoAdResult { SKIPPED, CLOSED, REWARDED, FAILED, CANCELLED, DISCARDED, THROTTLED, NO_FILL, TIMEOUT }
