package com.brideto.utils.sweetalert

// The settings screens' name for the app's alert dialog
typealias StatusDialog = SweetAlertDialog
