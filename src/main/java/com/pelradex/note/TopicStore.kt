/*
 * Keeps one TopicSummary per note id as a JSON file under a topics directory. Every storage or
 * decode failure is swallowed: load then returns null and the other methods do nothing, so callers
 * cannot tell a missing file from a broken one. move is built on load, save and delete.
 */
package com.pelradex.note

import com.pelradex.api.notesJson
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Хранилище сводок тем в файловой системе: `topics/<noteId>.json`.
 * Только читает, пишет, переносит и удаляет файлы сводок.
 *
 * Вся работа с `FileSystem` обёрнута в runCatching; `save` пишет во
 * временный файл и затем делает atomicMove.
 */
class TopicStore(private val fs: FileSystem, root: Path) {
    private val dir: Path = root.resolve("topics")

    /**
     * Slashes become underscores so an id stays a single file name; "a/b" and "a_b" therefore
     * share one file.
     */
    private fun path(id: String): Path = dir.resolve(id.replace("/", "_") + ".json")

    fun load(id: String): TopicSummary? = runCatching {
        val s = fs.source(path(id)).buffer().use { it.readUtf8() }
        notesJson.decodeFromString<TopicSummary>(s)
    }.getOrNull()

    fun save(id: String, summary: TopicSummary) {
        runCatching {
            fs.createDirectories(dir)
            val tmp = dir.resolve(id.replace("/", "_") + ".json.tmp")
            fs.sink(tmp).buffer().use { it.writeUtf8(notesJson.encodeToString(TopicSummary.serializer(), summary)) }
            fs.atomicMove(tmp, path(id))
        } // best-effort: ошибки хранилища игнорируются
    }

    /** Переносит сводку темы на новый id; если сводки по `from` уже нет, ничего не делает. */
    fun move(from: String, to: String) {
        if (from == to) return
        val t = load(from) ?: return
        // An existing summary under the target id is kept, not overwritten, and the source file is
        // still deleted; a save that failed leaves the source in place.
        if (load(to) == null) save(to, t)
        if (load(to) != null) runCatching { fs.delete(path(from)) }
    }

    fun remove(id: String) {
        runCatching { fs.delete(path(id)) }
    }
}
