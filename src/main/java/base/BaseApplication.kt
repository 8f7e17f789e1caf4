package base

import android.app.Application

/**
 * The parent of App.
 */
open class BaseApplication : Application()
