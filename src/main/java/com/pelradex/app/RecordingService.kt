/*
 * Keeps audio capture running as a foreground microphone service so recording survives the screen
 * turning off. A caller puts a Request in pending and then starts the service. begin takes and
 * clears that request, shows the ongoing notification, holds a partial wake lock, creates the
 * recorder and publishes it in active. The recorder's listener is wrapped so that interruptions
 * also update the notifications and a stop tears the service down, while onDestroy closes whatever
 * is still open.
 */
package com.pelradex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import com.pelradex.NotesApp
import com.pelradex.R
import com.pelradex.rec.ChunkRecorder
import com.pelradex.tr

/**
 * 녹음을 떠받치는 포그라운드 서비스. 화면을 꺼도 녹음이 계속되도록 하는 것이 이 서비스의 역할이다.
 *
 * 실제 녹음은 [ChunkRecorder] 구현체가 담당하고, 멎음과 멈춤은 리스너를 통해 돌려받는다.
 */
class RecordingService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Any intent other than the stop action goes to begin, including a null intent. begin ends the
   * service if no request is waiting.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      // 알림의 "끝내기" 버튼. 컨트롤러가 없으면 서비스만 정리한다.
      ACTION_STOP -> {
        val controller = NotesApp.existing()
        if (controller != null) controller.stopRecording() else stopSelf()
      }
      else -> begin()
    }
    // 시작 요청은 정적 칸으로만 넘어오므로 되살아나도 이어 갈 수 없다. 다시 띄우지 않는다.
    return START_NOT_STICKY
  }

  private fun begin() {
    val request = pending ?: run {
      // 요청 없이 시작된 경우. 바로 정리한다.
      stopSelf()
      return
    }
    // Clearing the slot means a later start command without a fresh request ends the service
    // instead of reusing this one.
    pending = null

    createChannels()
    // This is set before the first notification is built, because setWhen feeds it to the
    // elapsed-time chronometer.
    startedAt = System.currentTimeMillis()

    // 마이크를 쓰는 서비스이므로 마이크 형으로 띄운다.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        NOTIFY_ID,
        notification(interruption = null),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
      )
    } else {
      startForeground(NOTIFY_ID, notification(interruption = null))
    }

    // CPU 가 잠들면 오디오 콜백이 굶어 녹음본에 빈틈이 생기므로, 다섯 시간 어치를 덮는
    // 부분 잠금을 잡아둔다.
    val power = getSystemService(Context.POWER_SERVICE) as PowerManager
    // The timeout is 5 × 60 × 60 × 1000 = 18,000,000 ms, so the lock drops by itself after five
    // hours even if no release runs.
    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "notes:recording").apply {
      // 잠금에는 사용 시한이 있다. 해제를 놓쳐도 잠금이 끝없이 남지 않도록 하는 안전장치다.
      acquire(5 * 60 * 60 * 1000L)
    }

    val recorder = AndroidAacRecorder(applicationContext)
    this@RecordingService.recorder = recorder
    // Publishing the recorder in the companion lets code outside the service reach it while it is
    // live. onStopped clears it again.
    RecordingService.active = recorder

    recorder.start(
      dir = request.dir,
      chunkMillis = request.chunkMillis,
      listener =
        object : ChunkRecorder.Listener by request.listener {
          // Delegation passes every other listener call through unchanged. Here the request's
          // listener hears first. Then NOTIFY_ID is reposted so the ongoing notification shows the
          // reason, and a null reason rebuilds the normal recording text.
          override fun onInterrupted(reason: String?) {
            request.listener.onInterrupted(reason)
            // 캡처는 멈춰도 서비스는 산다. 알림이 멎음을 알리도록 갈아 끼운다.
            val manager = getSystemService(NotificationManager::class.java)
            manager.notify(NOTIFY_ID, notification(reason))
            // 조용한 알림만으로는 놓치기 쉬우므로 별도 채널로 크게 알린다.
            if (reason != null) {
              manager.notify(
                ALERT_ID,
                Notification.Builder(this@RecordingService, CHANNEL_ALERT)
                  .setSmallIcon(R.drawable.ic_mic)
                  .setContentTitle(tr("녹음이 잠시 멈췄습니다", "Recording paused for now"))
                  .setContentText(reason)
                  .setStyle(Notification.BigTextStyle().bigText(reason))
                  .setAutoCancel(true)
                  .setContentIntent(openApp())
                  .build(),
              )
            } else {
              // A null reason carries no message, so any earlier alert is withdrawn.
              manager.cancel(ALERT_ID)
            }
          }

          // Order matters here. The lock is released and the listener is told before the
          // notification is removed and stopSelf leads to onDestroy.
          override fun onStopped() {
            active = null
            wakeLock?.takeIf { it.isHeld }?.release()
            request.listener.onStopped()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
          }
        },
    )
  }

  override fun onDestroy() {
    // 시스템이 서비스를 거둬갔을 때에도 마이크는 반드시 닫혀야 한다.
    recorder?.stop()
    wakeLock?.takeIf { it.isHeld }?.release()
    super.onDestroy()
  }

  private fun openApp(): PendingIntent {
    val intent =
      Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    return PendingIntent.getActivity(
      this,
      0,
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  private fun notification(interruption: String?): Notification {
    // The intent targets this service with ACTION_STOP, so tapping Stop arrives in onStartCommand.
    val stop =
      PendingIntent.getService(
        this,
        1,
        Intent(this, RecordingService::class.java).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )

    val title =
      if (interruption == null) tr("녹음 중", "Recording")
      else tr("녹음이 잠시 멈췄습니다", "Recording paused for now")
    val body =
      if (interruption == null) tr("화면을 꺼도 녹음은 계속됩니다", "Recording continues with the screen off")
      else interruption

    // Posting on CHANNEL_RECORDING relies on createChannels, which begin calls before
    // startForeground.
    return Notification.Builder(this, CHANNEL_RECORDING)
      .setSmallIcon(R.drawable.ic_mic)
      .setContentTitle(title)
      .setContentText(body)
      // 녹음이 시작된 뒤 흐른 시간을 보여 준다.
      .setUsesChronometer(true)
      .setWhen(startedAt)
      .setShowWhen(true)
      .setOngoing(true)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setContentIntent(openApp())
      .addAction(Notification.Action.Builder(null, tr("끝내기", "Stop"), stop).build())
      .build()
  }

  private fun createChannels() {
    // This runs on every begin. Recreating a channel with an existing id keeps the importance the
    // user already chose.
    val manager = getSystemService(NotificationManager::class.java)
    // 조용한 채널이어야 한다.
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_RECORDING, tr("녹음 중 표시", "Recording indicator"), NotificationManager.IMPORTANCE_LOW)
        .apply { lockscreenVisibility = Notification.VISIBILITY_PUBLIC }
    )
    // 이것만은 조용하면 안 된다. 멎었다는 사실을 당장 알아채야 하는 채널이다.
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ALERT, tr("녹음 중단 알림", "Recording interruption alerts"), NotificationManager.IMPORTANCE_HIGH)
        .apply { enableVibration(true) }
    )
  }

  /** 녹음 시작 요청: 저장 폴더, 조각 길이, 리스너. */
  class Request(
    val dir: String,
    val chunkMillis: Long,
    val listener: ChunkRecorder.Listener,
  )

  companion object {
    const val ACTION_STOP = "com.pelradex.app.STOP"
    private const val CHANNEL_RECORDING = "recording"
    private const val CHANNEL_ALERT = "recording_alert"
    private const val NOTIFY_ID = 1
    private const val ALERT_ID = 2

    /** intent 에 실을 수 없는 리스너를 넘기기 위해 정적 칸을 쓴다. */
    @Volatile
    var pending: Request? = null

    /** 살아 있는 동안의 녹음기. */
    @Volatile
    var active: AndroidAacRecorder? = null
  }

  private var recorder: AndroidAacRecorder? = null
  private var wakeLock: PowerManager.WakeLock? = null
  private var startedAt = 0L
}
