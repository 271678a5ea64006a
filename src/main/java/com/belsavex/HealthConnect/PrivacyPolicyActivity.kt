/*
 * Answers the permissions-rationale and permission-usage intents by opening a natively supplied
 * privacy policy URL in a Custom Tab, then closing.
 */
package com.belsavex.HealthConnect

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent

public class PrivacyPolicyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() runs only for these two actions.
        if ("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE" == intent.action || "android.intent.action.VIEW_PERMISSION_USAGE" == intent.action) {
            CustomTabsIntent.Builder().build().intent.also {
                // An empty URL skips the launch but still finishes.
                getPrivacyPolicyURL().also { pp ->
                    if (pp.isNotEmpty()) {
                        it.data = Uri.parse(pp)
                        startActivity(it)
                    }
                }
            }
            finish()
        }
    }

    companion object {
        /**
         * Body is supplied by native code through external.
         */
        @JvmStatic
        private external fun getPrivacyPolicyURL(): String
    }
}
