package com.galtedex.app

import java.util.concurrent.CancellationException

// Given to a queued request that was dropped from a full queue.
internal class PosterWorkSkipped : CancellationException()
