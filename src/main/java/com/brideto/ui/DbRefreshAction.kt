/*
 * Seeds demo data into App.database for this activity when a database exists.
 */
package com.brideto.ui

import com.brideto.App
import demodata.seedDemoData

class DbRefreshAction(private val act: MainAct) : () -> Unit {
    override fun invoke() {
        App.database?.seedDemoData(act)
    }
}
