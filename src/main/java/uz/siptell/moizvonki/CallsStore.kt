/*
 * The call list shared by the today and calls tabs: refresh() loads the last 100 calls from the
 * server on a worker thread and tells the listeners on the main thread; clear() forgets them.
 */
package uz.siptell.moizvonki

import android.os.Handler
import android.os.Looper

class CallsStore(private val api: Api) {
    var calls: List<CallItem> = emptyList(); private set
    var loading = false; private set
    var error = ""; private set
    var weeks = 0
    private val listeners = mutableListOf<() -> Unit>()
    private val ui = Handler(Looper.getMainLooper())
    private var generation = 0

    fun listen(l: () -> Unit) { listeners += l }

    fun refresh() {
        if (loading) return
        loading = true
        val gen = generation; val w = weeks
        Thread {
            var list: List<CallItem>? = null; var err = ""
            try { list = api.calls(w) } catch (e: ApiException) { err = e.shown }
            ui.post {
                loading = false
                if (gen != generation) return@post
                if (w != weeks) return@post refresh()   // the range changed while this load ran
                list?.let { calls = it.sortedByDescending { c -> c.startedAt }.take(100) }
                error = err
                listeners.forEach { it() }
            }
        }.start()
    }

    fun clear() { generation++; calls = emptyList(); error = ""; listeners.forEach { it() } }
}
