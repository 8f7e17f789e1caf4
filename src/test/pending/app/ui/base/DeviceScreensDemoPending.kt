// Drafts for app.ui.base.DeviceScreensTest (paste inside the class; it has start(), open(), settle(), waitFor(), touchable()).
// Both fail on main at b7ebaf1 + h-demo2 (run 22:51 UTC):
// - powerLongClickOpensTheSecurityDialog: no dialog shows within 6 s of the long click on a demo TERMINAL_CH_1's power
//   button (ShadowDialog.getLatestDialog() == null). When it ran as the class's first test (statics not reset) a
//   SweetAlertDialog showed and it passed: the security dialog likely waits for the demo's state; not looked at.
// - pullToRefreshShowsTheDemoDeviceState: DeviceFragment.refresh(null) starts (true) but the demo SOCKET_CH_4's state
//   stays [] after 5 s (NOTES: the demo's /Control?CMD=1 answers sensor data for every type).
    @Test
    fun powerLongClickOpensTheSecurityDialog() {
        start()
        val terminal = open(DeviceType.TERMINAL_CH_1)!!
        (terminal.powerButton as PowerButton).touchable().performLongClick()
        for (i in 0 until 60) {
            settle(100)
            if (ShadowDialog.getLatestDialog()?.isShowing == true) break
            Thread.sleep(50)
        }
        val dialog = ShadowDialog.getLatestDialog()
        println("dialog: $dialog " + dialog?.isShowing)
        assertNotNull(dialog?.findViewById<View>(ViewIds.hours_on1))
    }

    @Test
    fun pullToRefreshShowsTheDemoDeviceState() {
        start()
        val socket = open(DeviceType.SOCKET_CH_4)!!
        val frg = socket.parentFragment as DeviceFragment
        println("refresh started: " + frg.refresh(null))
        waitFor { socket.device?.state?.firstOrNull()?.isNotEmpty() == true }
        println("after refresh: " + socket.device?.state?.toList())
        assertEquals(true, socket.device?.state?.firstOrNull()?.isNotEmpty())
    }
