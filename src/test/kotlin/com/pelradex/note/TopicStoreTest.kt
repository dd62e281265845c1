package com.pelradex.note

import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Topic summaries kept per note, and moved from a local id to the server's id after upload. */
class TopicStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun savesLoadsMovesAndRemovesPerNote() {
        val root = tmp.root.toOkioPath()
        val store = TopicStore(FileSystem.SYSTEM, root)
        val live = TopicSummary("live", listOf(Topic("p-1", 0, 5_000, "Budget", listOf("up"))))
        val other = TopicSummary("transcript", listOf(Topic("t0", 0, 9, "Other", emptyList())))
        assertNull(store.load("local-1"))
        store.save("local-1", live)
        assertEquals(live, store.load("local-1"))

        store.move("local-1", "rec_1")
        assertNull(store.load("local-1"))
        assertEquals(live, TopicStore(FileSystem.SYSTEM, root).load("rec_1"))   // on disk, not in memory
        // A summary already under the target id stays; the source goes anyway.
        store.save("local-2", other)
        store.move("local-2", "rec_1")
        assertEquals(live, store.load("rec_1"))
        assertNull(store.load("local-2"))
        store.move("missing", "rec_2")
        assertNull(store.load("rec_2"))

        // An id with a slash stays one file; a broken file loads as nothing.
        store.save("a/b", other)
        assertEquals(other, store.load("a/b"))
        root.resolve("topics/bad.json").toFile().writeText("{")
        assertNull(store.load("bad"))
        store.remove("rec_1")
        assertNull(store.load("rec_1"))
    }
}
