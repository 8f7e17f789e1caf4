/*
 * Builds a Volley string request from chained setters and sends it, URL-encoding the parameters
 * onto the URL for GET. Responses and final errors are posted to the main thread. On failure, a
 * background thread waits timeoutMs, then calls send again with the same callbacks until
 * retryCount reaches maxRetries. All builders share one lazily created RequestQueue.
 */
package app.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.net.URLEncoder
import kotlin.concurrent.thread

class RequestBuilder(private val context: Context?) {
    private var url: String? = null
    private val params = HashMap<String, String>()
    private var method: Int = 0
    private var timeoutMs: Int = 0
    private var maxRetries: Int = 0
    /**
     * Counts re-sends made by the error path. It stays on the builder across send calls, and
     * setMaxRetries resets it to 0.
     */
    private var retryCount: Int = 0

    fun addParam(key: String, value: String) = apply {
        this.params[key] = value
    }

    fun send(onSuccess: ((String) -> Unit)? = null, onError: ((VolleyError) -> Unit)? = null) {
        val getparams = StringBuilder(url!!)
        if (method == Request.Method.GET) {
            params.onEach { (key, value) ->
                getparams.append(URLEncoder.encode(key, "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(value, "UTF-8"))
                    .append("&")
            }
        }
        // drop the trailing '&' of the query string
        val urlRequest = if(method == Request.Method.GET && params.isNotEmpty()) {
            getparams.subSequence(0, getparams.length-1).toString()
        } else getparams.toString()
        val stringRequest = object : StringRequest(
            method,
            urlRequest,
            Response.Listener { response ->
                Handler(Looper.getMainLooper()).post { onSuccess?.invoke(response) }
            },
            Response.ErrorListener { error ->
                // waits off the main thread, then retries or reports the error
                val runRetry = {
                    try {Thread.sleep(timeoutMs.toLong())
                    } catch (e: Exception) {e.printStackTrace()}
                    if(retryCount < maxRetries) {
                        retryCount++
                        Handler(Looper.getMainLooper()).post {
                            // The URL and request are rebuilt from the current fields, so
                            // maxRetries 2 allows at most three send calls before onError runs.
                            send(onSuccess, onError)
                        }
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            onError?.invoke(error)}
                    }
                }
                // The sleep runs on a new thread so it does not block the thread that delivers the
                // error.
                thread { runRetry() }
            }
        ) {
            override fun getParams(): HashMap<String, String> {
                return params
            }
        }
        // At zero, Volley's default policy stays. Otherwise each attempt times out after
        // timeoutMs, with one Volley-level retry on top of those counted by retryCount.
        if(timeoutMs != 0) stringRequest.retryPolicy = DefaultRetryPolicy(timeoutMs,1, 1f)
        // The queue lives in the companion object, so the first send creates it from its context
        // and later builders reuse it.
        if(requestQueue == null) requestQueue = Volley.newRequestQueue(context!!)
        requestQueue?.add(stringRequest)
    }

    fun setUrl(url: String): RequestBuilder {
        this.url = url
        method = Request.Method.GET
        return this
    }

    fun setTimeoutMs(timeoutMs: Int): RequestBuilder {
        this.timeoutMs = timeoutMs
        return this
    }
    fun setMaxRetries(maxRetries: Int): RequestBuilder {
        this.retryCount = 0
        this.maxRetries = maxRetries
        return this
    }



    companion object {
        private var requestQueue: RequestQueue? = null
    }
}
