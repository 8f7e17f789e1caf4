/*
 * Adapts a plain function to a LiveData Observer, passing each value through unchanged.
 */
package app.ui.base

import androidx.lifecycle.Observer

internal class FunctionObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        function(value)
    }

}
