package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import okhttp3.ResponseBody
import java.io.File

/** Puts text on the clipboard under label; a sensitive one is kept out of the clipboard preview. */
fun Context.copyToClipboard(text: CharSequence?, label: String, sensitive: Boolean) {
    val clip = ClipData.newPlainText(label, text)
    if (sensitive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) clip.description.extras = PersistableBundle().apply { putBoolean("android.content.extra.IS_SENSITIVE", true) }
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?)?.setPrimaryClip(clip)
}

fun Context.copyTextToClipboard(text: String, label: String, sensitive: Boolean) = copyToClipboard(text, label, sensitive)

/** Writes text to name.txt in the app's files folder, added to what it holds when append is set. */
fun Context.saveAsFile(text: String, name: String, append: Boolean = false): File {
    val file = File(getExternalFilesDir(null) ?: filesDir, "$name.txt")
    if (append) file.appendText(text) else file.writeText(text)
    return file
}

/**
 * Streams a download into the app's files folder under name, reporting the percent done whenever it
 * grows. Returns the file, or null when there is no body or the copy fails.
 */
fun saveDownloadedFile(context: Context, body: ResponseBody?, name: String, onProgress: (Int) -> Unit): File? {
    if (body == null) return null
    val file = File(context.filesDir, name)
    return try {
        val total = body.contentLength()
        var done = 0L
        var lastPercent = -1
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    if (total > 0) {
                        val percent = (done * 100 / total).toInt()
                        if (percent > lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
        }
        file
    } catch (x: Exception) {
        x.printStackTrace()
        file.delete()
        null
    }
}
