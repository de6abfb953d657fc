/*
 * Keeps calls waiting to be sent as files: each record is a clientId.json metadata file plus an
 * optional clientId.3gp audio file in the queue directory. add moves the audio in, writes the
 * metadata and then trims audio over the size cap. pending reads all metadata oldest first;
 * remove, dropAudio and moveToFailed delete, shrink or set aside a record. Every public method is
 * synchronized on the instance, so calls are serialized per CallQueue object only.
 */
package uz.siptell.moizvonki

import android.content.Context

import java.io.File

import org.json.JSONObject

/**
 * Очередь отложенной отправки звонков: метаданные (.json) и аудио (.3gp)
 * хранятся в filesDir/queue, неотправляемые переносятся в filesDir/queue-failed.
 */
class CallQueue(context: Context) {
    private val dir = File(context.filesDir, "queue").apply { mkdirs() }
    private val failedDir = File(context.filesDir, "queue-failed").apply { mkdirs() }

    fun audioFile(id: String) = File(dir, "$id.3gp")
    private fun metaFile(id: String) = File(dir, "$id.json")

    @Synchronized
    fun add(rec: CallRecord, audio: File?) {
        // Audio counts only when it is non-empty and was renamed into the queue, or, if the rename
        // fails, copied there, after which the original is deleted.
        val haveAudio = audio != null && audio.exists() && audio.length() > 0L
            && (audio.renameTo(audioFile(rec.clientId))
                || (audio.copyTo(audioFile(rec.clientId), overwrite = true).exists()
                    .also { audio.delete() }))
        if (audio != null && !haveAudio) audio.delete()   // иначе непринятый файл остался бы на диске
        // hasAudio is overwritten with the actual outcome, so the stored flag matches what is on
        // disk.
        write(rec.copy(hasAudio = haveAudio))
        trim()
    }

    private fun write(rec: CallRecord) {
        val tmp = File(dir, "${rec.clientId}.tmp")     // запись через временный файл и переименование
        tmp.writeText(rec.toJson().toString(), Charsets.UTF_8)
        tmp.renameTo(metaFile(rec.clientId))
    }

    @Synchronized
    fun pending(): List<CallRecord> = (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
        .mapNotNull { f ->
            try { CallRecord.fromJson(JSONObject(f.readText(Charsets.UTF_8))) }
            catch (_: Exception) { f.delete(); null }      // повреждённые метаданные удаляются
        }
        .sortedBy { it.startedAt }

    /** Число записей в очереди. */
    @Synchronized
    fun count(): Int = (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()).size

    /** Суммарный размер аудиофайлов очереди в байтах. */
    @Synchronized
    fun audioBytes(): Long = (dir.listFiles { f -> f.name.endsWith(".3gp") } ?: emptyArray()).sumOf { it.length() }

    /** Число записей, перенесённых в failed/. */
    @Synchronized
    fun failedCount(): Int = (failedDir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()).size

    @Synchronized
    fun remove(id: String) { metaFile(id).delete(); audioFile(id).delete() }

    /** Удаляет аудио записи; метаданные остаются с hasAudio=false. */
    @Synchronized
    fun dropAudio(rec: CallRecord): CallRecord {
        audioFile(rec.clientId).delete()
        // The rewritten metadata keeps the record pending, only without audio.
        return rec.copy(hasAudio = false).also { write(it) }
    }

    /** Переносит метаданные и аудио (если есть) записи в failed/. */
    @Synchronized
    fun moveToFailed(id: String) {
        // If this rename fails, the .json stays in the queue and the record still appears in
        // pending.
        metaFile(id).renameTo(File(failedDir, "$id.json"))
        val a = audioFile(id); if (a.exists()) a.renameTo(File(failedDir, "$id.3gp"))
    }

    private fun trim() {
        val audio = dir.listFiles { f -> f.name.endsWith(".3gp") } ?: return
        var total = audio.sumOf { it.length() }
        // 400 × 1,048,576 = 419,430,400 bytes.
        if (total <= 400L * 1_048_576) return    // лимит аудио в очереди — 400 МБ
        // e.g. with 450 MB queued, dropping the two oldest recordings of 30 MB and 25 MB leaves
        // 395 MB, and every later record is skipped.
        pending().forEach { rec ->               // сначала удаляется аудио самых старых звонков
            if (total <= 400L * 1_048_576) return@forEach
            val f = audioFile(rec.clientId)
            if (rec.hasAudio && f.exists()) {
                total -= f.length(); f.delete()
                // The metadata is rewritten so the record no longer claims audio that has been
                // deleted.
                write(rec.copy(hasAudio = false))
            }
        }
    }
}
