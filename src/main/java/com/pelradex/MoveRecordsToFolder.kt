/*
 * Patches each recording's folder one at a time and counts failures instead of stopping at the
 * first one. It then shows a single message if any patch failed and refreshes the folders and home
 * screen.
 */
package com.pelradex

/** Moves the given recordings into [folderName]. */
@Suppress("TooGenericExceptionCaught")
internal suspend fun AppController.moveRecordsToFolder(recordingIds: List<String>, folderName: String) {
    var failed = 0
    recordingIds.forEach { id ->
        try {
            api.patchRecording(id, mapOf("folder" to folderName))
        } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException") throwable: Throwable) {
            failed++
        }
    }
    if (failed > 0) {
        message.value = tr(
            "노트 ${recordingIds.size}개 가운데 ${failed}개를 옮기지 못했습니다.",
            "Couldn't move ${failed} of ${plural(recordingIds.size, "note")}.",
        )
    }
    // The refreshes run even when every patch failed, so the screens show whichever moves did
    // succeed.
    refreshFolders()
    refreshHome()
}
