package mqtt.service

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage

open class MqttTokenBase : IMqttToken {

    @Volatile
    private var complete: Boolean = false
    @Volatile
    private var exception: MqttException? = null
    private var userContext: Any?
    private var delegate: IMqttToken? = null
    private var error: Throwable? = null
    private val lock = Object()
    private val client: info.mqtt.android.service.MqttAndroidClient
    private var listener: IMqttActionListener?
    private val topics: Array<String>?

    constructor(
        client: info.mqtt.android.service.MqttAndroidClient,
        userContext: Any?,
        listener: IMqttActionListener?,
        topics: Array<String>? = null
    ) {

        this.userContext = userContext
        this.listener = listener
        this.topics = topics
        this.client = client
    }

    override fun isComplete(): Boolean {

        // Requires setDelegate first; otherwise the !! throws NullPointerException. The same
        // applies to getResponse().
        return delegate!!.isComplete
    }

    override fun getActionCallback(): IMqttActionListener? {

        return listener
    }

    override fun getClient(): IMqttAsyncClient {

        return client
    }

    override fun getResponse(): MqttWireMessage {
        return delegate!!.response
    }

    override fun waitForCompletion(timeout: Long) = waitForCompletion()

    override fun getException(): MqttException? = exception

    override fun setActionCallback(listener: IMqttActionListener?) {
        this.listener = listener
    }

    override fun getTopics(): Array<String>? = topics

    override fun setUserContext(userContext: Any?) {
        this.userContext = userContext
    }

    override fun getUserContext(): Any? = userContext

    override fun getGrantedQos(): IntArray? = delegate?.grantedQos

    override fun getSessionPresent(): Boolean = delegate?.sessionPresent == true

    @Throws(MqttException::class)
    override fun waitForCompletion() {

        // complete is checked under the same lock that markComplete and markFailed take, so a
        // completion cannot slip in between the check and the wait.
        synchronized(lock) {
            while (!complete) {
                try {
                    lock.wait()

                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw MqttException(e)
                }
            }
        }
        // A failure recorded by markFailed is rethrown to the waiting caller.
        error?.let {
            throw it
        }
    }

    override fun getMessageId(): Int {
        val messageId: Int
        // Before a delegate is set, the message id is 0.
        if (delegate != null) {
            messageId = delegate!!.messageId
        } else {
            messageId = 0
        }
        return messageId
    }

    /**
     * Notifies a thread that's calling [waitForCompletion]
     * that it should stop waiting and continue its execution.
     *
     * @see waitForCompletion
     */
    fun markComplete() {

        synchronized(lock) {
            // Unblock anyone who is waiting
            complete = true
            lock.notifyAll()
            // The listener runs on the completing thread while the lock is still held.
            listener?.onSuccess(this)
        }
    }

    /**
     * Notifies a thread that's calling [waitForCompletion]
     * that it should stop waiting and continue its execution.
     *
     * @param throwable the throwable object that together with markComplete() helps
     * to represent the state of action.
     * @see waitForCompletion
     */
    fun markFailed(throwable: Throwable) {

        synchronized(lock) {
            // Unblock anyone who is waiting
            complete = true
            error = throwable
            lock.notifyAll()
            // Only MqttException failures are kept here; error keeps any throwable.
            if (throwable is MqttException) {
                exception = throwable
            }
            listener?.onFailure(this, throwable)
        }
    }

    fun setDelegate(delegate: IMqttToken) {
        this.delegate = delegate
    }

}
