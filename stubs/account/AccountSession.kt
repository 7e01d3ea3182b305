// Stands in for the cloud sign-in session (a sign-in service can't be had here): it is always
// signed in, with an account on this device.
package account

import android.accounts.Account

class AccountSession private constructor(val scope: String?, val appName: String?) {
    val account: Account? = Account("local", "local")
    val isLoggedIn: Boolean get() = account != null

    class Builder {
        private var scope: String? = null
        private var appName: String? = null

        fun setScope(scope: String) = apply { this.scope = scope }

        fun setAppName(appName: String) = apply { this.appName = appName }

        fun build() = AccountSession(scope, appName)
    }
}
