/*
 * Runs one sync pass under WorkManager and maps its outcome to a work result. Done, and states
 * only the user can clear, end in success, while failures retry up to an attempt limit.
 */
package com.pelradex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelradex.NotesApp
import com.pelradex.rec.SyncOutcome

/**
 * 업로드를 밀어 넣는 백그라운드 작업. 실패하면 스무 번까지 다시 시도한다.
 */
class UploadWorker(context: Context, params: WorkerParameters) :
  CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    val controller = NotesApp.controller { AndroidPlatform.get(applicationContext) }
    val engine = controller.engine
    val client = controller.recording.value?.clientId
    return when (engine.syncAll(client)) {
      SyncOutcome.Done -> Result.success()
      // 동의나 로그인은 사용자가 직접 풀어야 하므로 다시 시도하지 않는다.
      SyncOutcome.NeedsConsent -> { controller.askConsent(); Result.success() }
      SyncOutcome.NeedsLogin -> Result.success()
      is SyncOutcome.Failed ->
        if (runAttemptCount < 20) Result.retry()
        // 스무 번을 넘기면 포기한다.
        else Result.failure()
    }
  }
}
