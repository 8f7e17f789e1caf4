package mqtt.service

// Callback for the success or otherwise of an action
interface StatusCallback {

    /**
     * Called when the operation succeeds.
     *
     * @param handle the handle of the operation.
     */
    fun onSuccess(handle: String)

    /**
     * Called when the operation fails.
     *
     * @param handle the handle of the operation.
     * @param exception  the exception explaining the result of the asynchronous operation.
     */
    fun onFailure(handle: String, exception: Exception)

    /**
     * A third result beside success and failure; it carries only the handle and no exception.
     */
    fun onCancel(handle: String)
}
