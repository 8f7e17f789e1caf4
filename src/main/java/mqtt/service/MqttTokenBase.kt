package mqtt.service

import oa.u_2
import org.eclipse.paho.client.mqttv3.MqttException

open class MqttTokenBase : ka.e_2 {

    @Volatile
    private var complete: Boolean = false
    @Volatile
    private var exception: MqttException? = null
    private var userContext: Any?
    private var delegate: ka.e_2? = null
    private var error: Throwable? = null
    private val lock = Object()
    private val client: info.mqtt.android.service.MqttAndroidClient
    private var listener: ka.a_2?
    private val topics: Array<String>?

    constructor(
        client: info.mqtt.android.service.MqttAndroidClient,
        userContext: Any?,
        listener: ka.a_2?,
        topics: Array<String>? = null
    ) {

        this.userContext = userContext
        this.listener = listener
        this.topics = topics
        this.client = client
    }

    override fun a(): Boolean {

        // Requires setDelegate first; otherwise the !! throws NullPointerException. The same
        // applies to d().
        return delegate!!.a()
    }

    override fun b(): ka.a_2? {

        return listener
    }

    override fun c(): ka.b_2 {

        return client
    }

    override fun d(): u_2 {
        return delegate!!.d()
    }

    @Throws(MqttException::class)
    override fun e() {

        // complete is checked under the same lock that markComplete and markFailed take, so a
        // completion cannot slip in between the check and the wait.
        synchronized(lock) {
            if (!complete) {
                try {
                    lock.wait()

                } catch (e: InterruptedException) {
                }
            }
        }
        // A failure recorded by markFailed is rethrown to the waiting caller.
        error?.let {
            throw it
        }
    }

    override fun f(): Int {
        val messageId: Int
        // Before a delegate is set, the message id is 0.
        if (delegate != null) {
            messageId = delegate!!.f()
        } else {
            messageId = 0
        }
        return messageId
    }

    /**
     * Notifies a thread that's calling [e]
     * that it should stop waiting and continue its execution.
     *
     * @see e
     */
    fun markComplete() {

        synchronized(lock) {
            // Unblock anyone who is waiting
            complete = true
            lock.notifyAll()
            // The listener runs on the completing thread while the lock is still held.
            listener?.b(this)
        }
    }

    /**
     * Notifies a thread that's calling [e]
     * that it should stop waiting and continue its execution.
     *
     * @param throwable the throwable object that together with markComplete() helps
     * to represent the state of action.
     * @see e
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
            listener?.a(this, throwable)
        }
    }

    fun setDelegate(delegate: ka.e_2) {
        this.delegate = delegate
    }

}
