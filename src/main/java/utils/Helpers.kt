/*
 * More alternative names for app.ui helpers: click listeners with and without the safe variant,
 * the animation setting, two-digit formatting and the notification service, plus the fragment's
 * lifecycle scope.
 */
package utils

import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import app.ui.AnimationUtils
import app.ui.formatTwoDigits
import app.ui.onClick
import app.ui.setOnSafeClick

fun View.setSafeOnClickListener(func: (View) -> Unit) = setOnSafeClick(func)

fun setOnClickAction(view: View?, func: (View) -> Unit) = view?.onClick(func)

fun isAnimationEnabled(context: Context): Boolean = AnimationUtils.isEnabled(context)

fun Int.toTwoDigits(): String = formatTwoDigits(this)

/**
 * The result is null when the service is missing, because the cast is nullable.
 */
fun Context.systemNotificationManager(): NotificationManager? =
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

/** The fragment's own coroutine scope, cancelled when the fragment is destroyed. */
val Fragment.fragmentScope: LifecycleCoroutineScope
    get() = lifecycleScope
