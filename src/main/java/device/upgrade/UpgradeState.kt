/*
 * Upgrade stages that DeviceViewHolder maps to button text, tint and tappability.
 */
package device.upgrade

enum class UpgradeState {
    CHECK,
    NO_UPGRADE,
    DOWNLOAD,
    UPGRADE,
    UPGRADE_BY_FILE,
    UPGRADED
}
