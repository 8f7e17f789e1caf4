package app.ui.coolerauto

import temperature.TemperatureDialog

/**
 * The auto mode of the cooler that the device screen shows, opened by a long click on its auto
 * button: the degrees at which the cooler turns itself on and off.
 */
class CoolerAutoFragment : TemperatureDialog() {
    override val backStackName = "CoolerAutoFrg"
}
