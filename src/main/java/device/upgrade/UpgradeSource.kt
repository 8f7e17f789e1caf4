/*
 * Two choices, LOCAL or ONLINE, that UpgradeTypeDialog passes to its callback.
 */
package device.upgrade

enum class UpgradeSource {
    LOCAL,
    ONLINE
}
