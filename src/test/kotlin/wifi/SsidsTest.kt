/*
 * Plain unit tests, with no Robolectric runner, for normalizeSsid and normalizeDeviceName.
 */
package wifi

import org.junit.Assert.assertEquals
import org.junit.Test

class SsidsTest {
    @Test
    fun normalizeSsidDropsWifiConfigQuotesAndKeepsPlainSsids() {
        assertEquals("ACME(PSH213)12345678", "\"ACME(PSH213)12345678\"".normalizeSsid())
        assertEquals("ACME(PSH213)12345678", normalizeSsid(" ACME(PSH213)12345678\n"))
        // A demo device's SSID keeps its leading no-break space, so it still finds its row.
        assertEquals("\u00A0ACME(PSH215)00000001", "\u00A0ACME(PSH215)00000001".normalizeSsid())
    }

    @Test
    fun normalizeDeviceNameReducesSsidAndTypeNameToTheSameModel() {
        // Case, the hyphen and the text around the parentheses are all removed, so an SSID and a
        // type name meet at PSH2132.
        assertEquals("PSH2132", "ACME(psh213-2)00000042".normalizeDeviceName())
        assertEquals("PSH2132", "PSH213-2".normalizeDeviceName())
        assertEquals("PSH215B", "\u00A0ACME(PSH215B)00000003".normalizeDeviceName())
    }
}
