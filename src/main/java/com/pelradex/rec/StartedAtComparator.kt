/*
 * Orders recordings by startedAt.
 */
package com.pelradex.rec

private class StartedAtComparator : Comparator<LocalRecording> {
    override fun compare(a: LocalRecording, b: LocalRecording): Int = compareValues(a.startedAt, b.startedAt)
}
