/*
 * Attaches one throwable to another as suppressed. When the Android API level is 19 or above, or
 * cannot be read, it calls Throwable.addSuppressed directly; otherwise it hands both to a_2's a.
 * The level is read by reflection so the code still runs where android.os.Build is absent.
 */
package app.util.exception

import e9.a_2

open class SuppressingExceptionHandler : a_2() {

    private object SdkVersion {
        /**
         * Any reflection failure, a non-Int value, or a value of 0 or less leaves this null.
         */
        val SDK_INT: Int? = run {
            try {
                val sdkVersionClass = Class.forName("android.os.Build\$VERSION")
                val sdkIntField = sdkVersionClass.getField("SDK_INT")
                sdkIntField.get(null) as? Int
            } catch (ignore: Throwable) {
                null
            }
        }?.takeIf { it > 0 }
    }

    private fun isSdkAtLeast(sdkInt: Int): Boolean {
        // An unknown level counts as new enough, so addSuppressed is used off Android.
        val currentSdk = SdkVersion.SDK_INT ?: return true
        return currentSdk >= sdkInt
    }

    override fun a(thrown: Throwable, suppressed: Throwable) {
        // Throwable.addSuppressed is available on Android only from API 19.
        if (isSdkAtLeast(19)) { // Build.VERSION_CODES.KITKAT
            thrown.addSuppressed(suppressed)
        } else {
            super.a(thrown, suppressed)
        }
    }
}
