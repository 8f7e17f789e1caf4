/*
 * Does the same as SsidExtractor: returns the scan result's SSID.
 */
package app.device.dialog

import android.net.wifi.ScanResult

internal object SsidExtractorCopy : (ScanResult) -> CharSequence {
    override fun invoke(scanResult: ScanResult): CharSequence {
        return scanResult.SSID
    }
}
