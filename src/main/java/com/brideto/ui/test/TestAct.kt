/*
 * Screen that inflates the act_test layout and returns its tag string as the screen name.
 */
package com.brideto.ui.test

import android.os.Bundle
import app.ui.TransitionActivity
import com.brideto.R

class TestAct : TransitionActivity() {
    override fun screenName(): String = tag
    private var tag = "TestAct"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_test)

    }

}
