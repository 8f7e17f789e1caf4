/*
 * Subscribes the app to push-messaging topics that describe how many devices the user has. When
 * invoked with no devices it joins the "without_devices" topic. Otherwise it leaves that topic and
 * joins a per-count topic plus a ladder of threshold topics. These counts are read from the
 * fragment's deviceCount, not from the list size.
 */
package app.device.dialog

import com.google.firebase.messaging.FirebaseMessaging
import com.brideto.data.local.db.models.Device

internal class DeviceCountLogger(
    private val devices: List<Device>?,
    private val fragment: DevicesFragment
) : () -> Unit {
    override fun invoke() {
        // A null list and an empty list are both treated as having no devices.
        if (devices.isNullOrEmpty()) {
            FirebaseMessaging.getInstance().subscribeToTopic("without_devices")
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("without_devices")
            // For example, deviceCount 3 subscribes have_3_devices, morethan_1_devices,
            // morethan_2_devices and morethan_3_devices. No topic subscribed by an earlier call is
            // removed here, except without_devices.
            FirebaseMessaging.getInstance().subscribeToTopic("have_" + fragment.deviceCount + "_devices")
            // This branch is reached only with a non-empty list, so this subscription happens on
            // every call that gets here.
            if (devices.isNotEmpty()) FirebaseMessaging.getInstance().subscribeToTopic("morethan_1_devices")
            if (fragment.deviceCount >= 2) FirebaseMessaging.getInstance().subscribeToTopic("morethan_2_devices")
            if (fragment.deviceCount >= 3) FirebaseMessaging.getInstance().subscribeToTopic("morethan_3_devices")
            if (fragment.deviceCount >= 4) FirebaseMessaging.getInstance().subscribeToTopic("morethan_4_devices")
            if (fragment.deviceCount >= 5) FirebaseMessaging.getInstance().subscribeToTopic("morethan_5_devices")
            if (fragment.deviceCount >= 6) FirebaseMessaging.getInstance().subscribeToTopic("morethan_6_devices")
            if (fragment.deviceCount >= 7) FirebaseMessaging.getInstance().subscribeToTopic("morethan_7_devices")
            if (fragment.deviceCount >= 8) FirebaseMessaging.getInstance().subscribeToTopic("morethan_8_devices")
            if (fragment.deviceCount >= 9) FirebaseMessaging.getInstance().subscribeToTopic("morethan_9_devices")
            if (fragment.deviceCount >= 10) FirebaseMessaging.getInstance().subscribeToTopic("morethan_10_devices")
        }
    }
}
