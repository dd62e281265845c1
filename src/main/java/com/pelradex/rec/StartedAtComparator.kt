/*
 * Orders items by startedAt; every item must be a LocalRecording, or the cast throws
 * ClassCastException.
 */
package com.pelradex.rec

private class StartedAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as LocalRecording).startedAt, (b as LocalRecording).startedAt)
}
