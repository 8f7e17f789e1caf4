package com.brideto.utils.sweetalert

// The connection manager's name for the app's alert dialog
typealias FancyAlertDialog = SweetAlertDialog
