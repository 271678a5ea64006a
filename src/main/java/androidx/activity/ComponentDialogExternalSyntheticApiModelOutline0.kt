/*
 * Static wrappers named m, told apart only by parameter types, each forward to one platform or
 * AppCompat member. They read a dialog's back dispatcher, build a notification channel or job work
 * item, set color, cutout or input-method modes, or refresh search suggestions. They hold no
 * state, so calls may come in any order.
 */
package androidx.activity

import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Intent
import android.content.res.Configuration
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.widget.SearchView

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun m(`receiver`: ComponentDialog): OnBackInvokedDispatcher = `receiver`.getOnBackInvokedDispatcher()

    @JvmStatic
    public fun m(
        id: String?,
        name: CharSequence?,
        importance: Int,
    ): NotificationChannel = NotificationChannel(id, name, importance)

    @JvmStatic
    public fun m(intent: Intent?): JobWorkItem = JobWorkItem(intent)

    @JvmStatic
    public fun m(`receiver`: Configuration, value: Int): Unit {
        // Assigns the whole colorMode field, replacing every bit already set in it.
        `receiver`.colorMode = value
    }

    @JvmStatic
    public fun m(`receiver`: WindowManager.LayoutParams, value: Int): Unit {
        `receiver`.layoutInDisplayCutoutMode = value
    }

    @JvmStatic
    public fun m(`receiver`: SearchView.SearchAutoComplete): Unit {
        `receiver`.refreshAutoCompleteResults()
    }

    /**
     * The mode is passed through unchanged, with no range check here.
     */
    @JvmStatic
    public fun m(`receiver`: SearchView.SearchAutoComplete, mode: Int): Unit {
        `receiver`.inputMethodMode = mode
    }
}
