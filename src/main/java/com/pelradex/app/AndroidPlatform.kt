/*
 * Adapts the app's platform interface to Android: storage paths, credential store, app version,
 * recording through a foreground service, upload scheduling with WorkManager, clipboard, share and
 * email intents, and importing a user-picked audio file. The UI must assign `permissionRequester`
 * and `filePicker` before mic requests or file picking can succeed; until then they yield false or
 * null. Recording start hands a request to `RecordingService` and then starts it, while pause,
 * resume and stop reach only the currently active service. One instance per process is kept in the
 * companion and built from the application context.
 */
package com.pelradex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.CalendarContract
import android.provider.OpenableColumns
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.pelradex.auth.SecureStore
import com.pelradex.rec.AUDIO_FILE_TYPES
import com.pelradex.rec.ChunkRecorder
import com.pelradex.rec.PickedAudio
import com.pelradex.rec.Platform
import com.pelradex.tr
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Android [Platform] implementation backed by the app's application context.
 *
 * The single shared instance per process is cached via [get]. */
class AndroidPlatform(private val context: Context) : Platform {

    /** Directory where durable note data lives: <filesDir>/notes. */
    override val filesRoot: String = File(context.filesDir, "notes").absolutePath

    override val defaultBaseUrl: String = "https://api.notes.example"

    /** Android Keystore–wrapped credential store. */
    override val secureStore: SecureStore by lazy { KeystoreSecureStore(context) }

    /**
     * Any failure in the package lookup, or a null versionName, leaves this as an empty string.
     */
    override val appVersion: String =
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()

    /** Forwards recording control to [RecordingService] and its active recorder. */
    override val recorder: ChunkRecorder = object : ChunkRecorder {
        override fun start(dir: String, chunkMillis: Long, listener: ChunkRecorder.Listener) {
            // The request is stored before the service is started, so it is already set when the
            // service comes up.
            RecordingService.pending = RecordingService.Request(dir, chunkMillis, listener)
            context.startForegroundService(Intent(context, RecordingService::class.java))
        }
        // Pause, resume and stop do nothing when no service is active.
        override fun pause() { RecordingService.active?.pause() }
        override fun resume() { RecordingService.active?.resume() }
        override fun stop() { RecordingService.active?.stop() }
    }

    /**
     * Builds one-time work that runs only with a connected network and, on retry, backs off
     * exponentially from 30 seconds (30, 60, 120 s and so on).
     */
    override fun scheduleUpload() {
        val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // All uploads share the unique name "upload", and APPEND_OR_REPLACE queues a new request
        // after existing work, or replaces that chain if it failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "upload",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    /**
     * Returns a BCP 47 tag for the default locale, for example "en-US".
     */
    override val deviceLanguage: String get() = Locale.getDefault().toLanguageTag()

    /** Set by the UI to ask the user for microphone access; null means no way to ask. */
    @Volatile
    var permissionRequester: (suspend () -> Boolean)? = null

    /**
     * Returns false when no UI requester has been set.
     */
    override suspend fun requestMicPermission(): Boolean =
        permissionRequester?.invoke() ?: false

    override fun copyText(text: String) {
        // If the clipboard service is unavailable, nothing is copied and no error is raised.
        val cm = context.getSystemService(ClipboardManager::class.java) ?: return
        cm.setPrimaryClip(ClipData.newPlainText(tr("노트", "Note"), text))
    }

    override fun shareText(subject: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
        // `FLAG_ACTIVITY_NEW_TASK` is required because the context may be the application context
        // rather than an Activity.
        context.startActivity(Intent.createChooser(send,
            tr("내용 공유", "Share content")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun emailText(subject: String, text: String) {
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
        // Failures are swallowed, such as when no app handles mailto, so the call never throws.
        runCatching {
            context.startActivity(Intent.createChooser(mail,
                tr("이메일로 보내기", "Send by email")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun addToCalendar(title: String, dueDate: String?) {
        val event = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
        // A due date that reads as a day makes an all-day event on it; otherwise the calendar
        // app picks the time.
        dueDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }?.let { day ->
            event.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
        }
        // Unlike emailText, a failure (no calendar app) is thrown, so the export is not recorded.
        context.startActivity(event.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Set by the UI to let the user pick a file; null when no picker is available. */
    @Volatile
    var filePicker: (suspend () -> Uri?)? = null

    override val canPickAudioFile: Boolean get() = filePicker != null

    /** Copies the picked audio into [destDir] as `00000.<ext>` and measures its duration. */
    override suspend fun pickAudioFile(destDir: String, maxBytes: Long): PickedAudio? {
        // Returns null when no picker is set or the user cancels the picker.
        val launcher = filePicker ?: return null
        val uri = launcher() ?: return null
        return withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            // These are fallbacks for when the provider gives no row or null columns; a size of -1
            // means unknown and passes the check below.
            var name = "음성 파일"
            var size = -1L
            resolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { name = it }
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
            // Rejects early only when the provider reports a size; an unknown size is enforced
            // later while copying.
            if (size > maxBytes) {
                throw IllegalArgumentException(
                    tr("1GB가 넘는 파일은 올릴 수 없습니다.", "Files over 1GB can't be uploaded."),
                )
            }
            // Takes the display name's suffix if it is a key of `AUDIO_FILE_TYPES`, otherwise the
            // provider's MIME type; "Memo.MP3" gives "mp3", while a name with no dot falls back to
            // the MIME mapping.
            val ext = name.substringAfterLast('.', "").lowercase()
                .takeIf { it in AUDIO_FILE_TYPES }
                ?: mimeExt(resolver.getType(uri))
                ?: throw IllegalArgumentException(
                    tr(
                        "이 형식은 올릴 수 없습니다. m4a, mp3, wav, aac, ogg, webm, flac, mp4, mov 파일을 골라 주세요.",
                        "This format can't be uploaded. Choose an m4a, mp3, wav, aac, ogg, webm, flac, mp4, or mov file.",
                    ),
                )

            val dir = File(destDir).apply { mkdirs() }
            // The copy is always named `00000.<ext>` and overwrites any file already at that path.
            val out = File(dir, "00000.$ext")
            var copied = 0L
            val input = resolver.openInputStream(uri)
                ?: throw IllegalStateException(
                    tr("파일을 열지 못했습니다.", "Couldn't open the file."),
                )
            input.use { inp ->
                out.outputStream().use { outp ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        copied += n
                        // The running count is checked before each write, so the limit holds even
                        // when the size was unknown or misreported.
                        if (copied > maxBytes) {
                            throw IllegalArgumentException(
                                tr("1GB가 넘는 파일은 올릴 수 없습니다.", "Files over 1GB can't be uploaded."),
                            )
                        }
                        outp.write(buf, 0, n)
                    }
                }
            }
            // A stream that yields no bytes is rejected as an empty file.
            if (copied <= 0L) {
                throw IllegalArgumentException(tr("빈 파일입니다.", "The file is empty."))
            }
            // Duration is in milliseconds; a missing or non-numeric value, or any retriever
            // failure, gives 0, and `release` runs in `finally` either way.
            val duration = runCatching {
                MediaMetadataRetriever().run {
                    try {
                        setDataSource(out.absolutePath)
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    } finally {
                        release()
                    }
                }
            }.getOrDefault(0L)
            // The result carries the display name, the chosen extension, the value
            // `AUDIO_FILE_TYPES` maps that extension to, the copied byte count and the duration.
            PickedAudio(name, ext, AUDIO_FILE_TYPES.getValue(ext), copied, duration)
        }
    }

    /** Maps a MIME type to a supported file extension; null if it isn't supported. */
    private fun mimeExt(mime: String?): String? = when (mime?.lowercase(Locale.ROOT)) {
        "audio/mp4", "audio/mp4a-latm", "audio/m4a", "audio/x-m4a" -> "m4a"
        "audio/mpeg", "audio/mp3" -> "mp3"
        "audio/wav", "audio/wave", "audio/x-wav" -> "wav"
        "audio/aac", "audio/aac-adts" -> "aac"
        "audio/ogg", "application/ogg" -> "ogg"
        "audio/webm", "video/webm" -> "webm"
        "audio/flac", "audio/x-flac" -> "flac"
        "video/mp4" -> "mp4"
        "video/quicktime" -> "mov"
        else -> null
    }

    /**
     * Double-checked locking: the volatile read skips the lock after the first creation.
     */
    companion object {
        @Volatile
        private var instance: AndroidPlatform? = null

        /** Returns the process-local shared instance, creating it once. */
        fun get(context: Context): AndroidPlatform =
            instance ?: synchronized(this) {
                // Uses the application context so no Activity is retained; the context passed in
                // on later calls is ignored.
                instance ?: AndroidPlatform(context.applicationContext).also { instance = it }
            }
    }
}
