package events

import app.connection2.Protocol
import app.device.dialog.WifiConnectDialog
import com.brideto.notification.NotifyService
import com.brideto.ui.MainAct
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo
import org.greenrobot.eventbus.meta.SubscriberInfo
import org.greenrobot.eventbus.meta.SubscriberInfoIndex
import org.greenrobot.eventbus.meta.SubscriberMethodInfo

/**
 * The subscriber index that App installs on the default EventBus, in the form that
 * eventbus-annotation-processor generates: each class with @Subscribe methods is listed with all of
 * them (name, event type, thread mode). EventBus finds the methods of a class that is not listed by
 * reflection, as it does without an index.
 */
class EventBusIndex : SubscriberInfoIndex {

    override fun getSubscriberInfo(subscriberClass: Class<*>): SubscriberInfo? = SUBSCRIBERS[subscriberClass]

    companion object {
        private val SUBSCRIBERS = HashMap<Class<*>, SubscriberInfo>()

        private fun put(subscriberClass: Class<*>, vararg methods: SubscriberMethodInfo) {
            SUBSCRIBERS[subscriberClass] = SimpleSubscriberInfo(subscriberClass, true, arrayOf(*methods))
        }

        private fun onMain(methodName: String, eventType: Class<*>) = SubscriberMethodInfo(methodName, eventType, ThreadMode.MAIN)

        // One put for each subscriber class in the build, e.g.
        // put(NotifyService::class.java, onMain("onMessageEvent", AppEvent::class.java), onMain("onMessageEvent", Protocol::class.java))
        init {
            put(MainAct::class.java, onMain("onMessageEvent", AppEvent::class.java), onMain("onMessageEvent", Protocol::class.java))
            put(NotifyService::class.java, onMain("onMessageEvent", AppEvent::class.java), onMain("onMessageEvent", Protocol::class.java))
            put(WifiConnectDialog::class.java, onMain("onMessageEvent", AppEvent::class.java))
        }
    }
}
