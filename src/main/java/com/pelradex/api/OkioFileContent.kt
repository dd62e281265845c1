/*
 * Streams a file into a Ktor request body. The contentLength is taken as given rather than
 * measured from the file, so it should match the bytes actually written.
 */
package com.pelradex.api

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Outgoing content that streams a file from an okio [FileSystem]/[Path] into the request
 * in 64 KiB blocks.
 */
class OkioFileContent(
    private val fs: FileSystem,
    private val path: Path,
    override val contentLength: Long,
    override val contentType: ContentType,
) : OutgoingContent.WriteChannelContent() {
    override suspend fun writeTo(channel: ByteWriteChannel) {
        // The use block closes the source even if a write throws or the coroutine is cancelled.
        fs.source(path).buffer().use { source ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = source.read(buf)
                // The okio read returns -1 at end of file, which ends the loop.
                if (n <= 0) break
                channel.writeFully(buf, 0, n)
            }
        }
    }
}
