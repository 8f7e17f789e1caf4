/*
 * Maps a Wi-Fi scan result to its SSID text.
 */
package app.device.dialog

import android.net.wifi.ScanResult

internal object SsidExtractor : (ScanResult) -> CharSequence {
    override fun invoke(scanResult: ScanResult): CharSequence {
        return scanResult.SSID
    }
}
