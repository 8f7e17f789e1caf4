package extensions

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Modem passwords are stored in the Modem table in this form: AES with the app's fixed key, as
 * Base64 text.
 */
private val passwordKey = SecretKeySpec("modem-passwords!".toByteArray(), "AES")

fun encrypt(text: String): String =
    Cipher.getInstance("AES/ECB/PKCS5Padding").run {
        init(Cipher.ENCRYPT_MODE, passwordKey)
        Base64.encodeToString(doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

fun decrypt(text: String): String =
    Cipher.getInstance("AES/ECB/PKCS5Padding").run {
        init(Cipher.DECRYPT_MODE, passwordKey)
        String(doFinal(Base64.decode(text, Base64.NO_WRAP)))
    }
