/*
 * Callback for upgrade row presses, where isLongClick marks long presses.
 */
package device.upgrade

interface UpgradeClickListener {
    fun onClick(upgrade: DeviceUpgrade?, position: Int, isLongClick: Boolean = false)
}
