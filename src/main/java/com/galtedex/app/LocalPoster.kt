/*
 * Pairs an optional stored poster with a weakly held image that garbage collection may clear.
 */
package com.galtedex.app

import java.lang.ref.WeakReference

internal data class LocalPoster<T>(
    val stored: StoredPoster?,
    val image: WeakReference<T>,
)
