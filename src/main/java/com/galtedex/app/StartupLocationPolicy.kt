package com.galtedex.app

/** When the one-time ad location prompt is scheduled at first start and when it is shown. */
internal object StartupLocationPolicy {
    /** Only a first start with ads allowed and no location chosen yet (0 is off or unset) schedules it. */
    fun shouldSchedule(firstUse: Boolean, adsAllowed: Boolean, choice: Int): Boolean =
        firstUse && adsAllowed && choice == 0

    /** A scheduled prompt shows while ads stay allowed and no location has been chosen meanwhile. */
    fun shouldPrompt(pending: Boolean, adsAllowed: Boolean, choice: Int): Boolean =
        pending && adsAllowed && choice == 0
}
