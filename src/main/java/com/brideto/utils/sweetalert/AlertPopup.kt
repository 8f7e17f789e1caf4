package com.brideto.utils.sweetalert

// The timers screen's name for the app's alert dialog
typealias AlertPopup = SweetAlertDialog
