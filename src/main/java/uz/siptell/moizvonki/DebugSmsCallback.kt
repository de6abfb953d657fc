/*
 * Logs a callback result: null becomes "sent", otherwise the error text, plus Sims.header
 * URL-decoded as UTF-8.
 */
package uz.siptell.moizvonki

import android.util.Log

import java.net.URLDecoder

internal class DebugSmsCallback(private val activity: MainActivity) : (String?) -> Unit {
    override fun invoke(err: String?) {
        Log.i("SiptellSms", "DEBUG_SMS natija: ${err ?: "sent"} simlar: ${URLDecoder.decode(Sims.header(activity), "UTF-8")}")
    }
}
