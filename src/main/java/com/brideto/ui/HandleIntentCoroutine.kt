/*
 * Routes an incoming intent in two independent stages: push-style extras may open a URL in a
 * viewer, then the data URI is sent by scheme to backup import or login. One intent can therefore
 * both open a link and start an import.
 */
package com.brideto.ui

import android.content.Intent
import android.net.Uri
import app.net.BackupLinks
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleIntent(intent: Intent?, act: MainAct) {
    val extras = intent?.extras
    if (extras != null && extras.containsKey("type")) {
        val type = extras.getString("type")
        when (type) {
            "update_app", "open_link" -> {
                var url = ""
                if (extras.containsKey("link")) {
                    url = extras.getString("link", "")
                }
                // Checked after link, so when both keys are present actionUrl wins, e.g. link=a
                // and actionUrl=b opens b.
                if (extras.containsKey("actionUrl")) {
                    url = extras.getString("actionUrl", "")
                }
                // An empty string, whether from missing keys or empty values, opens nothing.
                if (url.isNotEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    act.startActivity(intent)
                }
            }
            "open_app" -> {}
        }
    }
    val data = intent?.data ?: return
    // Opaque URIs such as mailto: have no path segments, so they are ignored.
    if (!data.isHierarchical) return
    when (data.scheme) {
        "https" -> {
            val last = data.pathSegments?.lastOrNull()
            if (last == "import") {
                BackupLinks.importLink(data)
            }
        }
        "content" -> {
            try {
                val inputStream = act.contentResolver.openInputStream(data)
                val reader = BufferedReader(InputStreamReader(BufferedInputStream(inputStream), Charsets.UTF_8))
                // use closes the reader chain; open or read failures are caught below and only
                // printed.
                val text = reader.use { it.readText() }
                BackupLinks.importText(text)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        "brideto" -> {
            val last = data.pathSegments?.lastOrNull()
            if (last == "login") {
                // Login runs on the IO dispatcher, off the caller's context.
                withContext(Dispatchers.IO) {
                    loginIntent(data, act)
                }
            }
        }
    }
}
