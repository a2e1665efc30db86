/*
 * Exposes setStartupConsent as a plain (Boolean) -> Unit value, passing the flag through
 * unchanged.
 */
package com.galtedex.app

/** 将启动同意选择交给 AccountManager。 */
class StartupConsentSetter(
    private val accountManager: AccountManager,
) : (Boolean) -> Unit {

    override fun invoke(agreed: Boolean) {
        accountManager.setStartupConsent(agreed)
    }
}
