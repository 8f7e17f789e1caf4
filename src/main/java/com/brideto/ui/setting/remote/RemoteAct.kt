/*
 * Shows the remote users of one device in a pull-to-refresh list, loaded as a JSON array over
 * HTTP. onCreate reads the base url and device id from the intent and then calls init. init wires
 * the toolbar, the refresh layout, the adapter and the button, then starts the first loadUsers.
 * loadUsers and the RemoteUserFragment callback both replace the adapter items and set the empty
 * layout's visibility from the adapter's item count. url and deviceId survive recreation through
 * the saved state bundle, and the lifecycle hooks record breadcrumbs and Countly sessions.
 */
package com.brideto.ui.setting.remote

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import ui.remote.RemoteUserAdapter
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.gson.Gson
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.utils.connection.ConnMngr
import app.ui.TransitionActivity
import common.fragmentMngr
import app.ui.runOnMainThread
import app.ui.setOnClick
import app.ui.showToast
import ir.midenor.needtool.views.A3Toolbar
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import ly.count.android.sdk.Countly
import app.net.RequestBuilder
import app.base.ButtonListener
import app.remote.task.RemoteUserFragment
import app.attr.ViewIds

class RemoteAct : TransitionActivity() {

    companion object {
        /**
         * Runs once when the class is loaded, before any instance is created, so vector drawables
         * from resources are enabled for every screen built here.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    private val screenNameText = "RemoteAct"
    override fun screenName() = screenNameText

    /**
     * Joined to "Remote?" with no separator, so this value has to carry its own trailing path
     * part.
     */
    private var url = ""
    private var deviceId = 0
    private var device: Device? = null
    private var adapter: RemoteUserAdapter? = null


    private fun init() {
        findViewById<A3Toolbar>(ViewIds.toolbar)?.onNavigationClick = { super.onBackPressed() }

        // A refresh spinner stops after 6000 ms, while one request attempt alone may take up to
        // 5000 ms.
        findViewById<PullRefreshLayout>(ViewIds.pullRefresh)?.timeoutEnabled = true
        findViewById<PullRefreshLayout>(ViewIds.pullRefresh)?.timeoutMs = 6000L
        findViewById<PullRefreshLayout>(ViewIds.pullRefresh)?.setOnRefreshListener { loadUsers() }

        // Stable ids are enabled for the adapter, and a long press returns true so the press is
        // consumed.
        adapter = RemoteUserAdapter(object : ButtonListener<RemoteUser> {
            override fun onItemClick(position: Int, item: RemoteUser, view: View?) {

            }

            override fun onItemLongClick(position: Int, item: RemoteUser, view: View?): Boolean {

                return true
            }
        }).apply { setHasStableIds(true) }
        findViewById<RecyclerView>(ViewIds.recycler)?.adapter = adapter

        findViewById<ExtendedFloatingActionButton>(ViewIds.fab)?.setOnClick {
            // The callback may get null and then clears the list through toList() on null; the
            // transaction runs only when showRemoteUsers returns a fragment.
            RemoteUserFragment.showRemoteUsers(deviceId) {
                try {
                    adapter?.setItems(it?.toList())
                    findViewById<LinearLayout>(ViewIds.lytEmpty)?.visibility = if ((adapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE
                } catch (e: Throwable) {
                }
            }?.let {
                // The fragment is added over the actSettingRemote container and put on the back
                // stack under "RemoteUserFrg", so Back removes it with the reverse animation.
                fragmentMngr().beginTransaction()
                    .setCustomAnimations(R.anim.zoom_fade_enter, R.anim.zoom_fade_exit, R.anim.zoom_fade_enter, R.anim.zoom_fade_exit)
                    .add(R.id.actSettingRemote, it, "RemoteUserFrg").addToBackStack("RemoteUserFrg").commit()
            }
        }


        loadUsers()

    }

    private fun loadUsers() {
        // Shared by the parse failure and the network failure paths; it hops to the main thread
        // before touching views.
        val onFailure: () -> Unit = {
            runOnMainThread {
                try {
                    showToast(R.string.unsuccessful)
                    findViewById<PullRefreshLayout>(ViewIds.pullRefresh)?.finishRefreshing()
                    findViewById<LinearLayout>(ViewIds.lytEmpty)?.visibility = if ((adapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        // Sends CMD=1 with up to 3 retries and a 5000 ms timeout per attempt.
        RequestBuilder(this).setUrl("${url}Remote?")
            .addParam("CMD", "1")
            .setMaxRetries(3)
            .setTimeoutMs(5000)
            .send({
                runOnMainThread {
                    try {
                        // The body must be a JSON array of RemoteUser; anything else throws here
                        // and ends in onFailure, which shows a toast and stops the spinner.
                        Gson().fromJson(it, Array<RemoteUser>::class.java).let { res ->
                            adapter?.setItems(res.toList())
                            findViewById<PullRefreshLayout>(ViewIds.pullRefresh)?.finishRefreshing()
                            findViewById<LinearLayout>(ViewIds.lytEmpty)?.visibility = if ((adapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        onFailure()
                    }
                }
            }, {
                it.printStackTrace()
                onFailure()
            })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        App.addCrashBreadcrumb2("${screenName()} > onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_setting_remote)
        // A missing extra leaves url as "" and deviceId as 0.
        url = intent.getStringExtra("url") ?: ""
        deviceId = intent.getIntExtra("id", 0)
        // Null when the database or dao is missing or no row has this id.
        device = App.database?.deviceDao?.findById(deviceId)
        // Runs after setContentView so that every findViewById in init finds the inflated views.
        init()
    }

    override fun onDestroy() {
        App.dismissAllDialogs()
        super.onDestroy()
    }

    /**
     * This runs after onCreate, so init and the first load have already used the intent's values;
     * only later requests see the restored ones.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        url = savedInstanceState.getString("url")!!
        deviceId = savedInstanceState.getInt("deviceId")
        device = App.database?.deviceDao?.findById(deviceId)
    }

    override fun onResume() {
        super.onResume()
        // The shared connection manager is created for this activity if none exists; otherwise its
        // activity is pointed at this resumed instance.
        ConnMngr.let {
            if (it.peekValue() == null) it.createForFragmentActivity(this@RemoteAct) else it.peekValue()?.activity = this
        }
    }

    /**
     * These keys must match the ones read back in onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("url", url)
        outState.putInt("deviceId", deviceId)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        App.addCrashBreadcrumb2("${screenName()} > onStart()")
        super.onStart()
        App.testMode = true
        // Paired with the Countly onStop call in onStop, so each visible period counts as one
        // session.
        Countly.sharedInstance().onStart(this)
    }

    override fun onStop() {
        App.addCrashBreadcrumb2("${screenName()} > onStop()")
        super.onStop()
        Countly.sharedInstance().onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Keeps the app-wide focus flag in step with this window's focus.
        App.isFocused = hasFocus
    }

}
