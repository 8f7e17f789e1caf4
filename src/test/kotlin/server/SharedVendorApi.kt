package server

import app.net.Hosts

/** One vendor API stand-in for the whole test JVM: AppApiHolder reads its base URL once. */
object SharedVendorApi {
    val server: VendorApiServer by lazy { VendorApiServer().start().also { Hosts.appApiUrl = it.baseUrl } }
}
