package com.lorreza.voicecapture

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import kotlin.math.sqrt

// 会议期间的前台服务：显示通知，按需捕获手机播放的声音并交给回调。
class MeetingService : Service() {

  private var projection: MediaProjection? = null
  private var reader: Thread? = null
  @Volatile private var record: AudioRecord? = null

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Every return is START_NOT_STICKY, so the system never restarts the service on its own after
   * killing it.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val label = try {
      applicationInfo.loadLabel(packageManager).toString().trim()
    } catch (e: Exception) {
      ""
    }
    // 通知标题：优先用调用方传来的（key title），
    // 没有才退到应用自己的名字；名字也拿不到就兜底 "Mohzi".
    // Notification title: caller's (under `title`) wins, then our own app label,
    // then a plain "Mohzi" so it's never blank.
    val title = intent?.getStringExtra(TITLE)?.trim()?.takeIf { it.isNotBlank() }
      ?: label.takeIf { it.isNotBlank() }
      ?: "Mohzi"
    val text = intent?.getStringExtra(TEXT) ?: ""
    // A missing extra reads as RESULT_CANCELED, so it never counts as granted capture consent.
    val code = intent?.getIntExtra(CODE, Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
    @Suppress("DEPRECATION")
    val data = intent?.getParcelableExtra<Intent>(DATA)

    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The title doubles as the channel name. Re-creating an existing channel updates that name.
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW)
      )
    }
    // 点通知回到本应用（用自己的启动 Activity）。
    // Tapping re-opens the app via its own launch activity.
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    // With no launch intent, open is null and tapping the notification does nothing.
    val open = launch?.let {
      PendingIntent.getActivity(
        this, 0, it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
    val noti = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      Notification.Builder(this, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(this))
      .setContentTitle(title)
      .setContentText(text)
      .setSmallIcon(
        resources.getIdentifier("ic_launcher_monochrome", "mipmap", packageName)
          .takeIf { it != 0 } ?: applicationInfo.icon
      )
      .setOngoing(true)
      .setContentIntent(open)
      .build()

    // Capture needs consent data, RESULT_OK and Q or later. When any is absent, only the
    // microphone type is requested.
    val cap = data != null && code == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
      (if (cap) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
    // Whether playback capture was admitted together with the foreground start.
    var capturing = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        startForeground(ID, noti, types)
        capturing = cap
      } catch (e: Exception) {
        // 带屏幕捕获的前台类型被拒：告知播放捕获已停，只以麦克风类型继续。
        // Playback capture was refused; report it and fall back to a microphone-only foreground.
        if (cap) onPlaybackStopped?.invoke()
        try {
          startForeground(ID, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } catch (e2: Exception) {
          // 连麦克风前台也被拒，结束本次启动。
          // Even the microphone-only foreground was refused; end this start.
          stopSelf(startId)
          return START_NOT_STICKY
        }
      }
    } else {
      // Below Q, cap is always false, so capturing stays false here.
      @Suppress("DEPRECATION") startForeground(ID, noti)
      capturing = cap
    }
    // Only reached after a startForeground call succeeded; both failure paths return earlier.
    foreground = true

    // 已不再需要本服务时立即停止。
    // Stop right away when the service is no longer wanted.
    if (!wanted) {
      // wanted is checked only after entering the foreground.
      stopSelf(startId)
      return START_NOT_STICKY
    }
    // data is non-null here because capturing is only true when cap held. A running capture is
    // kept; one no longer admitted is released and its stop reported.
    if (capturing && record == null) hearPhone(code, data!!)
    else if (!capturing && record != null) { letPhoneGo(); onPlaybackStopped?.invoke() }
    return START_NOT_STICKY
  }

  // 捕获手机播放的声音（16kHz 单声道 16 位 PCM），分块交给 onPlayback。
  private fun hearPhone(code: Int, data: Intent) {
    val mp = try {
      (getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
        .getMediaProjection(code, data)
    } catch (e: Exception) { null }
    // If no projection is obtained, the stop is reported and nothing else is held.
    if (mp == null) { onPlaybackStopped?.invoke(); return }
    projection = mp
    // MediaProjection fires a stop callback both when the user revokes the dialog and when the app
    // stops its own projection.
    // The callback checks this exact instance, so our own cleanup does not also report a stop.
    mp.registerCallback(object : MediaProjection.Callback() {
      override fun onStop() {
        // After letPhoneGo clears projection, its own stop() lands here and returns without
        // reporting.
        if (projection != mp) return
        letPhoneGo()
        onPlaybackStopped?.invoke()
      }
    }, Handler(Looper.getMainLooper()))

    // Excluding our own uid keeps the app's own playback out of the capture.
    val cfg = AudioPlaybackCaptureConfiguration.Builder(mp)
      .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
      .addMatchingUsage(AudioAttributes.USAGE_GAME)
      .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
      .excludeUid(applicationInfo.uid)
      .build()
    val fmt = AudioFormat.Builder()
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setSampleRate(RATE)
      .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
      .build()
    // maxOf keeps the buffer at least 6400 bytes (two pieces), even if minBuf is smaller or an
    // error code.
    val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)

    val r = try {
      AudioRecord.Builder()
        .setAudioFormat(fmt)
        .setBufferSizeInBytes(maxOf(minBuf, PIECE * 2))
        .setAudioPlaybackCaptureConfig(cfg)
        .build()
    } catch (e: Exception) { null }

    // A record that failed to initialize is released, and the projection goes with it.
    if (r == null || r.state != AudioRecord.STATE_INITIALIZED) {
      r?.release()
      letPhoneGo()
      onPlaybackStopped?.invoke()
      return
    }
    r.startRecording()
    // Set after startRecording; the read loop runs only while record is this same instance.
    record = r
    // This thread owns its AudioRecord.
    // Stopping compares identity and joins before release, so a let-go cannot free it mid-read().
    reader = Thread {
      val buf = ByteArray(PIECE)
      while (record === r) {
        // Coalesce short reads into one fixed-size piece.
        var got = 0
        // At most 3200 bytes, which is 1600 samples or 100 ms. A failed or empty read ends the
        // piece early.
        while (got < PIECE) {
          val n = r.read(buf, got, PIECE - got)
          if (n <= 0) break
          got += n
        }
        // Fewer than 2 bytes holds no complete 16-bit sample.
        if (got < Short.SIZE_BYTES) {
          if (record === r) {
            // A zero read is a stopped capture, not a stream of silent PCM.
            onPlaybackStopped?.invoke()
            // Release on the main thread, after this read thread has left, since releasing joins it.
            Handler(Looper.getMainLooper()).post {
              if (record === r) letPhoneGo()
            }
          }
          break
        }
        // buf is reused, so each consumer gets its own copy. It can be shorter than PIECE when a
        // read ended early.
        onPlayback?.invoke(buf.copyOf(got), levelOf(buf, got))
      }
    }.apply { start() }
  }

  // Letting go can arrive from a start command, the read thread, MediaProjection's callback or
  // onDestroy.
  // Clear each reference before stopping the object it held.
  private fun letPhoneGo() {
    val currentRecord = record
    // Clearing record first ends the read loop before the record is stopped.
    record = null
    currentRecord?.apply {
      try { stop() } catch (e: IllegalStateException) { /* record not initialized, nothing to stop */ }
      // Waits at most 500 ms; release() runs even if the thread is still inside read().
      reader?.join(500)
      release()
    }
    reader = null
    val currentProjection = projection
    projection = null
    // projection is already null here, so the onStop callback returns without reporting.
    currentProjection?.stop()
  }

  override fun onDestroy() {
    // Cleared before teardown, so foreground is never true once destruction has begun.
    foreground = false
    letPhoneGo()
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL = "mohzi-meeting"
    private const val ID = 7107
    private const val RATE = 16000
    // 每 100ms 发一次（16kHz 单声道 16 位）。
    // Deliver one item every 100 ms (16 kHz mono 16-bit).
    private const val PIECE = 3200

    /**
     * Intent extra keys: CODE and DATA carry the projection consent result.
     */
    const val CODE = "code"
    const val DATA = "data"
    const val TEXT = "text"
    // 通知标题键。
    // Foreground-notification title key.
    const val TITLE = "title"

    /**
     * 收到每一块捕获的 PCM 及其音量。
     * Receives each captured PCM piece and its level.
     */
    @Volatile var onPlayback: ((ByteArray, Double) -> Unit)? = null

    /**
     * 播放捕获停止或无法开始时调用。
     * Called when playback capture stops or cannot start.
     */
    @Volatile var onPlaybackStopped: (() -> Unit)? = null

    /**
     * 是否仍需要本服务；服务在进入前台后读取它，不需要时自行停止。
     * Whether the service is still wanted; read after entering the foreground, and the service
     * stops itself when it is not.
     */
    @Volatile var wanted: Boolean = false

    /**
     * Whether the service has entered the foreground and not yet been destroyed.
     */
    @Volatile var foreground: Boolean = false
  }
}

/** 根据 16 位 PCM 块估算音量（RMS）。 */
fun levelOf(bytes: ByteArray, got: Int): Double {
  var sum = 0.0
  val n = got / 2
  for (i in 0 until n) {
    // Little-endian: the low byte is masked and the high byte carries the sign. Bytes 0x00,0x40
    // give 16384, which is 0.5.
    val s = ((bytes[i * 2 + 1].toInt() shl 8) or (bytes[i * 2].toInt() and 0xff)).toShort() / 32768.0
    sum += s * s
  }
  // got < 2 means n is 0, so this returns 0.0 instead of 0/0. An odd trailing byte is ignored.
  return if (got < 2) 0.0 else sqrt(sum / n)
}
