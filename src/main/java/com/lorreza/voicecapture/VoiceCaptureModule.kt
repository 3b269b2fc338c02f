/*
 * Bridges the microphone and two PCM playback streams to the JavaScript side as an Expo module.
 * start opens a 16 kHz recorder whose reader thread emits base64 pieces with an RMS level.
 * playVoice and playPeerVoice fill bounded queues that writer threads, built in startVoice, drain
 * into 24 kHz tracks. Calls and listen sessions share routing state (callActive, listening,
 * speakerWanted, forceSpeaker), which applyCallRoute sets and detectRoute reads. Audio focus is
 * shared by capture and playback, so it is given up only once the recorder and both tracks are
 * gone. Calls and meetings also keep MeetingService running in the foreground, with the playback
 * consent from askPlayback.
 */
package com.lorreza.voicecapture

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.PowerManager
import android.util.Base64

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class VoiceCaptureModule : Module() {
  /**
   * The reader thread uses this as its loop condition; stop sets it to null before stopping the
   * recorder, so the loop ends after its current read.
   */
  @Volatile private var record: AudioRecord? = null
  private var reader: Thread? = null
  /**
   * Echo canceller and noise suppressor attached to the call recorder's session; stop releases
   * them before the recorder itself.
   */
  private var effects: List<AudioEffect> = emptyList()
  // Pending MediaProjection consent (resultCode, data), handed to the meeting service.
  private var consent: Pair<Int, Intent>? = null
  /**
   * Decoded assistant audio waiting for the voice writer thread; voiceBytes tracks the queued
   * total so playVoice can trim the oldest chunks.
   */
  private val voice = LinkedBlockingQueue<ByteArray>()
  private val voiceBytes = AtomicInteger(0)
  /**
   * A writer thread runs only while this still points at the track it was started with, so
   * replacing or nulling the field ends that thread.
   */
  @Volatile private var voiceTrack: AudioTrack? = null
  private var voiceWriter: Thread? = null

  /**
   * Same queue, counter and track scheme as the voice fields, used only during a call for the
   * peer's audio.
   */
  private val peer = LinkedBlockingQueue<ByteArray>()
  private val peerBytes = AtomicInteger(0)
  @Volatile private var peerTrack: AudioTrack? = null
  private var peerWriter: Thread? = null

  // Queue caps at 24 kHz pcm16 mono: about 6 s of assistant voice, about 0.4 s of peer voice.
  companion object {
    private const val RATE = 16000
    private const val PIECE = 3200          // 100 ms of 16-bit mono at RATE
    private const val VOICE_RATE = 24000    // assistant pcm16 out
    /**
     * At 24000 samples of 2 bytes, one second is 48000 bytes: 20160 bytes is 0.42 s, and
     * VOICE_MAX_QUEUED_BYTES's 288000 bytes is 6 s.
     */
    private const val PEER_MAX_QUEUED_BYTES = 20160
    private const val VOICE_MAX_QUEUED_BYTES = 288000
    /**
     * Request code that OnActivityResult matches to recognise the consent screen's result.
     */
    private const val ASK_PLAYBACK = 7108
  }
  /**
   * True only after a granted request or a focus gain arrives; requestAudioFocus returns early
   * while it is set.
   */
  private var focusHeld = false
  // True while focus is lost: the tracks are paused and queued audio is not written.
  @Volatile private var audioFocusLost = false
  /**
   * Audio mode in effect before startVoice switched to MODE_IN_COMMUNICATION; stopVoice restores
   * it and then clears this field.
   */
  private var modeBefore: Int? = null
  // Whether this module started Bluetooth SCO and so has to stop it again.
  private var scoStarted = false
  private var focusRequest: AudioFocusRequest? = null
  private var watchingDevices = false
  /**
   * Holds an OnCommunicationDeviceChangedListener on API 31+, typed Any and cast back in stopVoice
   * when it is removed.
   */
  private var commDeviceListener: Any? = null
  /**
   * True from a call's startVoice until the next stopVoice; routing, focus reclaim and the device
   * callback act on calls only while it is set.
   */
  @Volatile private var callActive = false
  /**
   * Set when the speaker is requested while an external output is attached; detectRoute and
   * applyCallRoute put it ahead of bluetooth and wired.
   */
  @Volatile private var forceSpeaker = false
  // Turns the screen off near the ear while a call plays through the earpiece.
  private var proximityLock: PowerManager.WakeLock? = null
  // Translate input: voice through the built-in mic; plays into the earpiece when no
  // headset is attached.
  @Volatile private var listening = false
  /**
   * True when a listen session started with earphones attached; that session plays as media and
   * watches for unplugging instead of device additions.
   */
  @Volatile private var inHeadset = false
  /**
   * Becoming-noisy receiver, registered only for a listen session in a headset.
   */
  private var noisy: BroadcastReceiver? = null
  /**
   * Last route and speaker flag sent in onRoute; unforced emits compare against it.
   */
  private var lastEmittedRoute: Pair<String, Boolean>? = null
  /**
   * Speaker preference used when no external output decides the route; a full stopVoice resets it
   * to true.
   */
  @Volatile private var speakerWanted = true
  /**
   * Set only after the service start call succeeded; letForegroundGo does its work only while it
   * is set.
   */
  private var foregroundHeld = false
  /**
   * Promise of the pending consent request; a second askPlayback resolves the older one with
   * false.
   */
  private var asking: Promise? = null

  // Title shown in the foreground notification; falls back to the app label.
  @Volatile private var brandTitle: String = ""
  private fun getAudio(): AudioManager? = appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
  /**
   * Passed to both AudioFocusRequest and the pre-O requestAudioFocus, so every focus change
   * reaches handleAudioFocusChange.
   */
  private val focusListener = AudioManager.OnAudioFocusChangeListener { handleAudioFocusChange(it) }

  override fun definition() = ModuleDefinition {
    Name("VoiceCapture")

    Events("onPiece", "onPlayback", "onPlaybackStopped", "onRoute", "onAudioFocus")

    AsyncFunction("start") { mode: String? ->
      stop()
      // Any other mode, including null, records with VOICE_RECOGNITION and starts neither the
      // service nor a focus request.
      val call = mode == "call"
      val meeting = mode == "meeting" || mode == "meeting-phone"
      val minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      val source = if (call) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.VOICE_RECOGNITION
      // The buffer is at least 6400 bytes, two pieces or 200 ms, even where the platform minimum
      // is smaller.
      val audioRecord = AudioRecord(
        source, RATE, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, PIECE * 2),
      )
      if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
        audioRecord.release()
        // The consent is cleared on failure too, so a later start needs a fresh askPlayback.
        consent = null
        throw CodedException("ERR_NO_MICROPHONE", "The microphone could not be opened", null)
      }
      if (call || meeting) {
        // Only "meeting-phone" passes the consent to the service; a plain meeting starts the
        // service without it.
        holdForeground(call, meeting && mode == "meeting-phone")
        requestAudioFocus(call)
      }
      // The consent is used once, by the service start above
      consent = null
      // Echo cancelling and noise suppression for the call's microphone
      if (call) {
        effects = listOfNotNull(
          if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(audioRecord.audioSessionId) else null,
          if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(audioRecord.audioSessionId) else null,
        ).also { list -> list.forEach { it.setEnabled(true) } }
      }

      // Recording starts before record is published and the reader starts, so the thread never
      // reads an unstarted recorder.
      audioRecord.startRecording()
      record = audioRecord
      // A listen session already running keeps capture pinned to the built-in mic.
      if (listening) audioRecord.preferredDevice = builtinMic()
      // The reader tops up one 3200-byte piece across short reads; a read of zero or an error code
      // stops the top-up, and a piece under 2 bytes ends the thread.
      reader = Thread {
        val buffer = ByteArray(PIECE)
        while (record === audioRecord) {
          var filled = 0
          while (filled < buffer.size) {
            val read = audioRecord.read(buffer, filled, buffer.size - filled)
            if (read <= 0) break
            filled += read
          }
          if (filled < 2) break
          // The level is the RMS of the samples scaled to -1..1: 1600 samples all at 16384 give
          // 0.5 each, so the level is sqrt(0.25) = 0.5.
          val samples = filled / 2
          var energy = 0.0
          for (index in 0 until samples) {
            // The low byte is masked to 0..255 while the high byte keeps its sign, so toShort
            // yields the signed little-endian sample.
            val lo = buffer[index * 2].toInt() and 0xFF
            val hi = buffer[index * 2 + 1].toInt() shl 8
            val value = (hi or lo).toShort() / 32768.0
            energy += value * value
          }
          // Events leave from the reader thread; a short last piece is sent with only its filled
          // bytes.
          sendEvent(
            "onPiece",
            mapOf(
              "data" to Base64.encodeToString(buffer, 0, filled, Base64.NO_WRAP),
              "level" to kotlin.math.sqrt(energy / samples),
            ),
          )
        }
      }.also { it.start() }
    }

    // Capability flags read by the JavaScript side.
    Constant("meetingService") { true }
    // Playback capture needs API 29, the same level askPlayback checks.
    Constant("playbackCapture") { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }

    // Asks the user for playback capture consent; resolves whether it was granted.
    AsyncFunction("askPlayback") { promise: Promise ->
      val activity = appContext.currentActivity
      val mediaProjectionManager =
        appContext.reactContext?.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
      // Without an activity, the projection service or API 29, the promise resolves false at once
      // and any pending request is left untouched.
      if (activity == null || mediaProjectionManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        promise.resolve(false)
        return@AsyncFunction
      }
      asking?.resolve(false)
      asking = promise
      // On API 34+ the intent is configured for the default display.
      val intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          mediaProjectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
          mediaProjectionManager.createScreenCaptureIntent()
        }
      // The promise stays open until OnActivityResult answers this request code.
      activity.startActivityForResult(intent, ASK_PLAYBACK)
    }
    OnActivityResult { _: Activity, result -> if (result.requestCode == ASK_PLAYBACK) {
      val data = result.data
      // A cancelled screen or missing data counts as refused and clears any earlier consent.
      val granted = result.resultCode == Activity.RESULT_OK && data != null
      consent = if (granted) result.resultCode to data!! else null
      asking?.resolve(granted)
      asking = null
    } }

    Function("stop") { stop() }

    // Any role other than "listen", including null, starts a call with a peer track.
    Function("startVoice") { role: String? -> startVoice(role == "listen") }
    Constant("listenVoice") { true }
    Constant("audioRouting") { true }
    Constant("audioFocus") { true }
    Function("reclaimAudioFocus") { reclaimAudioFocus() }
    Function("setSpeakerphone") { on: Boolean -> setSpeakerphone(on) }
    Function("getRoute") { currentRouteMap() }

    // Both take base64 pcm16 at 24 kHz; malformed base64 is ignored.
    Function("playVoice") { data: String -> playVoice(data) }
    Function("playPeerVoice") { data: String -> playPeerVoice(data) }
    Function("flushVoice") { flushVoice() }
    Function("stopVoice") { stopVoice() }
    // The title is trimmed, so one made only of spaces falls back to the app label.
    Function("setBrandTitle") { title: String -> brandTitle = title.trim() }

    // Focus is forced off here because stop and stopVoice each keep it while the other side still
    // runs.
    OnDestroy {
      stop()
      stopVoice()
      abandonAudioFocus(force = true)
      releaseProximity()
    }
  }

  @Synchronized
  private fun requestAudioFocus(call: Boolean) {
    // Already holding focus makes this a no-op, so repeated calls don't stack requests.
    val audioManager = getAudio() ?: return
    if (focusHeld) return
    @Suppress("DEPRECATION")
    val result =
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          val attributes = AudioAttributes.Builder()
            .setUsage(if (call) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
          // Gain is transient; calls use voice-communication usage and everything else uses media.
          val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener(focusListener)
            .build()
          // The request is kept even when denied, because abandonAudioFocusRequest takes the same
          // object.
          focusRequest = request
          audioManager.requestAudioFocus(request)
        } else {
          audioManager.requestAudioFocus(
            focusListener,
            if (call) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
          )
        }
      } catch (_: Exception) {
        // Any exception counts as a failed request and leaves focusHeld false.
        AudioManager.AUDIOFOCUS_REQUEST_FAILED
      }
    focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    // Every request clears the lost flag, whatever the result, so the writers go back to writing
    // queued audio.
    audioFocusLost = false
  }

  // A normal stop keeps focus while any capture or playback is still running;
  // only OnDestroy forces it.
  @Synchronized
  private fun abandonAudioFocus(force: Boolean) {
    // Example: stop ends capture while a call track still plays, so focus stays until stopVoice
    // runs and, finding all three null, abandons it.
    if (!force && (record != null || voiceTrack != null || peerTrack != null)) return
    // With neither a held focus nor a stored request there is nothing to abandon, so only the lost
    // flag is reset.
    if (!focusHeld && focusRequest == null) {
      audioFocusLost = false
      return
    }
    val audioManager = getAudio()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
      } else {
        @Suppress("DEPRECATION")
        audioManager?.abandonAudioFocus(focusListener)
      }
    } catch (_: Exception) { }
    focusRequest = null
    focusHeld = false
    audioFocusLost = false
  }

  // Asks for focus again after it was lost and resumes playback when granted.
  @Synchronized
  private fun reclaimAudioFocus() {
    // Returns only when focus is held and not lost. After a transient loss focusHeld stays true,
    // so requestAudioFocus returns at once and the tracks resume on the flag alone; after a
    // permanent loss a fresh request is made.
    if (!audioFocusLost && focusHeld) return
    requestAudioFocus(callActive)
    if (focusHeld) {
      audioFocusLost = false
      try { voiceTrack?.play() } catch (_: IllegalStateException) { }
      try { peerTrack?.play() } catch (_: IllegalStateException) { }
      // Re-applies the call route, emitting only if it changed.
      if (callActive) applyCallRoute(forceEmit = false)
      sendEvent("onAudioFocus", mapOf("lost" to false, "permanent" to false))
    }
  }

  // Pauses playback on focus loss and resumes it when focus comes back.
  @Synchronized
  private fun handleAudioFocusChange(change: Int) {
    when (change) {
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
        // A permanent loss always emits, even after a transient one; a repeated transient loss
        // returns without another event.
        val permanent = change == AudioManager.AUDIOFOCUS_LOSS
        if (permanent) focusHeld = false
        if (audioFocusLost && !permanent) return
        audioFocusLost = true
        try { voiceTrack?.pause() } catch (_: IllegalStateException) { }
        try { peerTrack?.pause() } catch (_: IllegalStateException) { }
        sendEvent("onAudioFocus", mapOf("lost" to true, "permanent" to permanent))
      }
      // A gain marks focus held and, only if a loss had paused playback, resumes both tracks and
      // reports it. Other change values leave state as it is.
      AudioManager.AUDIOFOCUS_GAIN -> {
        focusHeld = true
        if (!audioFocusLost) return
        audioFocusLost = false
        try { voiceTrack?.play() } catch (_: IllegalStateException) { }
        try { peerTrack?.play() } catch (_: IllegalStateException) { }
        if (callActive) applyCallRoute(false)
        sendEvent("onAudioFocus", mapOf("lost" to false, "permanent" to false))
      }
    }
  }

  /**
   * A failure to list devices counts as no outputs, which routes to the speaker or earpiece.
   */
  private fun outputDevices(): List<AudioDeviceInfo> =
    try { getAudio()?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.toList() ?: emptyList() }
    catch (_: Exception) { emptyList() }

  // Bluetooth devices that can carry call audio.
  private val bluetoothCommKinds = buildSet {
    add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
    if (Build.VERSION.SDK_INT >= 31) add(AudioDeviceInfo.TYPE_BLE_HEADSET)
  }
  /**
   * Adds A2DP for media routing; during a call detectRoute uses only the comm kinds, so an
   * A2DP-only device does not report bluetooth.
   */
  private val bluetoothKinds = buildSet { addAll(bluetoothCommKinds); add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) }
  private val wiredKinds = setOf(
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_USB_HEADSET,
  )
  /**
   * Any bluetooth or wired output counts as earphones for listen sessions and plug handling.
   */
  private val earphoneKinds = bluetoothKinds + wiredKinds
  // Earphone ids present when listening started; only new ones move the capture.
  private var earphonesBefore: Set<Int> = emptySet()

  // Moves a listen session onto newly attached earphones and re-routes a call on plug changes.
  private val deviceCallback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) {
      // A new earphone id restarts the session, which then finds a headset and plays as media; ids
      // recorded when listening began are ignored.
      if (listening && !inHeadset && added.any { it.type in earphoneKinds && it.id !in earphonesBefore }) {
        startVoice(listen = true)
        return
      }
      // Plugging earphones into a call drops a forced speaker, so the new device takes the audio.
      if (callActive && added.any { it.type in earphoneKinds }) {
        forceSpeaker = false
        applyCallRoute(false)
      }
    }

    override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) {
      if (callActive && removed.any { it.type in earphoneKinds }) {
        // A forced speaker stays while another external output remains attached.
        if (!hasHeadset()) forceSpeaker = false
        applyCallRoute(false)
      }
    }
  }

  /**
   * Queried fresh on every read, never cached.
   */
  private val earphones: List<AudioDeviceInfo>
    get() = outputDevices().filter { it.type in earphoneKinds }
  private fun hasHeadset(): Boolean = earphones.isNotEmpty()

  /**
   * Null when no built-in mic is listed or the query fails; a null preferredDevice leaves input
   * routing to the platform.
   */
  private fun builtinMic(): AudioDeviceInfo? = try {
    getAudio()?.getDevices(AudioManager.GET_DEVICES_INPUTS)
      ?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
  } catch (_: Exception) { null }

  // On API 31+ a call reports the communication device in effect; otherwise the
  // attached outputs and the speaker preference decide.
  private fun detectRoute(): String {
    // A forced speaker wins before any device check.
    if (callActive && forceSpeaker) return "speaker"
    if (callActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val device = try { getAudio()?.communicationDevice } catch (_: Exception) { null }
      if (device != null) {
        if (device.type in bluetoothKinds) return "bluetooth"
        if (device.type in wiredKinds) return "wired"
        if (device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return "speaker"
        if (device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return "earpiece"
      }
    }
    val outputs = outputDevices()
    // Example: in a call with only A2DP attached, btSet excludes it and, with no wired output, the
    // speaker preference decides.
    val btSet = if (callActive) bluetoothCommKinds else bluetoothKinds
    if (outputs.any { it.type in btSet }) return "bluetooth"
    if (outputs.any { it.type in wiredKinds }) return "wired"
    // Translate without a headset plays into the earpiece so it doesn't enter the mic.
    if (listening && !inHeadset) return "earpiece"
    if (callActive) {
      // Before API 31 there is no communication device; the speakerphone flag tells the route.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        // Null only when no AudioManager is available; the preference then decides.
        val on = getAudio()?.isSpeakerphoneOn
        if (on != null) return if (on) "speaker" else "earpiece"
      }
      return if (speakerWanted) "speaker" else "earpiece"
    }
    return if (speakerWanted) "speaker" else "earpiece"
  }
  private fun currentRouteMap(): Map<String, Any> {
    val route = detectRoute()
    return mapOf("route" to route, "speakerOn" to (route == "speaker"))
  }

  private fun emitRoute(force: Boolean = true) {
    val route = detectRoute()
    // The key pairs the route with a speaker flag that follows from the route itself.
    val key = route to (route == "speaker")
    // Unforced emits skip a route that hasn't changed since the last one.
    if (!force && lastEmittedRoute == key) return
    lastEmittedRoute = key
    // A forced emit sends even an unchanged route, and every emit is recorded for later unforced
    // comparisons.
    sendEvent("onRoute", mapOf("route" to key.first, "speakerOn" to key.second))
  }

  // Holds the proximity wake lock only while a call plays through the earpiece.
  private fun syncProximity() {
    // Runs after each call-route change and communication-device change; any route but the
    // earpiece releases the lock.
    if (!callActive || detectRoute() != "earpiece") { releaseProximity(); return }
    if (proximityLock == null) {
      // Created once and reused; stays null where the proximity wake lock level isn't supported.
      proximityLock = appContext.reactContext
        ?.getSystemService(Context.POWER_SERVICE)
        ?.let { it as? PowerManager }
        ?.takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
        ?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "parlo:call-proximity")
        ?.apply { setReferenceCounted(false) }
    }
    // Acquired without a timeout; only releaseProximity undoes it.
    try { if (proximityLock?.isHeld == false) proximityLock?.acquire() } catch (_: Exception) { }
  }

  private fun releaseProximity() {
    val lock = proximityLock ?: return
    // The field is cleared before the release, so a later syncProximity builds a new lock.
    proximityLock = null
    try {
      // The flag keeps the screen off until nothing is near the sensor; if that release throws, a
      // plain release is tried.
      if (lock.isHeld) lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
    } catch (_: Exception) {
      try { if (lock.isHeld) lock.release() } catch (_: Exception) { }
    }
  }

  private fun stopScoIfNeeded(manager: AudioManager) {
    if (!scoStarted) return
    // The flag is cleared first, so a throwing call can't leave it set and trigger another stop.
    scoStarted = false
    try {
      manager.isBluetoothScoOn = false
      @Suppress("DEPRECATION") manager.stopBluetoothSco()
    } catch (_: Exception) { }
  }

  @Synchronized
  private fun setSpeakerphone(on: Boolean) {
    // Example: turning the speaker on with a wired headset attached sets forceSpeaker; with
    // nothing attached it stays false and speakerWanted alone selects the speaker.
    speakerWanted = on
    // Forcing the speaker only matters while a bluetooth or wired output is attached.
    forceSpeaker = on && outputDevices().any { it.type in bluetoothKinds || it.type in wiredKinds }
    // Always emits, even when the route is unchanged, so the caller gets an answer.
    if (callActive) applyCallRoute(true) else emitRoute(true)
  }

  // Routes call audio: forced speaker, then bluetooth, then wired, then the speaker
  // preference between speaker and earpiece.
  @Synchronized
  private fun applyCallRoute(forceEmit: Boolean = true) {
    // Outside a call this does nothing; listen sessions route in startVoice.
    if (!callActive) return
    val audioManager = getAudio() ?: return
    val outputs = outputDevices()
    val attachedBt = outputs.any { it.type in bluetoothKinds }
    val attachedWired = outputs.any { it.type in wiredKinds }
    // With no external output, forcing has no effect, so it is cleared and a later plug-in takes
    // the audio.
    if (!attachedBt && !attachedWired) forceSpeaker = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        // API 31+ picks a communication device: a forced speaker, then a SCO or LE headset, then
        // wired, then the built-in device the preference names. An A2DP-only attachment reaches
        // the else branch and clears the device.
        val available = audioManager.availableCommunicationDevices
        val sco = available.firstOrNull { it.type in bluetoothCommKinds }
        val wired = available.firstOrNull { it.type in wiredKinds }
        when {
          forceSpeaker -> available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }?.let { audioManager.setCommunicationDevice(it) }
          sco != null -> audioManager.setCommunicationDevice(sco)
          wired != null -> audioManager.setCommunicationDevice(wired)
          !attachedBt && !attachedWired -> {
            val target = available.firstOrNull { it.type == if (speakerWanted) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            if (target != null) audioManager.setCommunicationDevice(target)
          }
          else -> audioManager.clearCommunicationDevice()
        }
      } catch (_: Exception) { }
    } else {
      // Below API 31 only classic SCO is recognised; SCO is started once and recorded in
      // scoStarted, so stopScoIfNeeded can undo it.
      val hasSco = outputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
      try {
        when {
          forceSpeaker -> { stopScoIfNeeded(audioManager); audioManager.isSpeakerphoneOn = true }
          hasSco -> {
            audioManager.isSpeakerphoneOn = false
            if (!scoStarted) { @Suppress("DEPRECATION") audioManager.startBluetoothSco(); scoStarted = true }
            audioManager.isBluetoothScoOn = true
          }
          attachedWired -> { stopScoIfNeeded(audioManager); audioManager.isSpeakerphoneOn = false }
          else -> {
            stopScoIfNeeded(audioManager)
            audioManager.isSpeakerphoneOn = speakerWanted
          }
        }
      } catch (_: Exception) { }
    }
    // The wake lock and the emitted route follow the route just applied.
    syncProximity()
    emitRoute(forceEmit)
  }

  private fun buildPlaybackTrack(earbuds: Boolean): AudioTrack {
    // The buffer is at least 24000 bytes, 0.5 s at 48000 bytes per second, or larger if the
    // platform minimum is.
    val minimum = AudioTrack.getMinBufferSize(VOICE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    return AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(if (earbuds) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(VOICE_RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build(),
      )
      .setBufferSizeInBytes(maxOf(minimum, VOICE_RATE)) // at least half a second of room
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()
  }

  private fun playVoice(data: String) {
    // Invalid base64 drops the chunk silently.
    val bytes = try { Base64.decode(data, Base64.NO_WRAP) } catch (_: IllegalArgumentException) { return }
    // Make room by dropping the oldest chunks instead of what just arrived
    while (voiceBytes.get() + bytes.size > VOICE_MAX_QUEUED_BYTES && voice.poll()?.also {
      // Clamped at zero because the writer thread decrements the same counter at the same time.
      voiceBytes.updateAndGet { v -> maxOf(0, v - it.size) }
    } != null) { }
    // Counted before it is queued, so the writer never takes and subtracts a chunk not yet counted.
    voiceBytes.addAndGet(bytes.size)
    voice.offer(bytes)
  }

  private fun playPeerVoice(data: String) {
    val bytes = try { Base64.decode(data, Base64.NO_WRAP) } catch (_: IllegalArgumentException) { return }
    // Drop the backlog, not the newest chunk.
    while (peerBytes.get() + bytes.size > PEER_MAX_QUEUED_BYTES && peer.poll()?.also {
      peerBytes.updateAndGet { v -> maxOf(0, v - it.size) }
    } != null) { }
    peerBytes.addAndGet(bytes.size)
    peer.offer(bytes)
  }

  // Starts voice playback: a call (with a second track for the peer) or a listen session.
  // A listen session without a headset plays into the earpiece and keeps the built-in mic.
  @Synchronized
  private fun startVoice(listen: Boolean = false, earpiece: Boolean = false) {
    // Tears down the previous session first; a restart into listening keeps the mic preference and
    // the speaker settings.
    stopVoice(keepMic = listen)
    // Example: the noisy receiver restarts with earpiece = true, so headset is false without
    // consulting hasHeadset.
    val headset = listen && !earpiece && hasHeadset()
    listening = listen
    inHeadset = headset
    // Every start that isn't a listen session is a call.
    callActive = !listen
    if (listen) record?.preferredDevice = builtinMic()
    // Calls and earpiece listening watch device changes; headset listening relies on the noisy
    // broadcast instead.
    if (callActive || (listen && !headset)) {
      // The snapshot makes the callback move the session only for earphones attached after this
      // point.
      if (listen) earphonesBefore = earphones.map { it.id }.toSet()
      getAudio()?.registerAudioDeviceCallback(deviceCallback, null)
      watchingDevices = true
    }
    if (callActive) {
      // Focus is requested before the mode and route change.
      requestAudioFocus(call = true)
      getAudio()?.let { manager ->
        modeBefore = manager.mode
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Reports route changes the platform makes on its own during the call
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && commDeviceListener == null) {
          appContext.reactContext?.let { ctx ->
            val listener = AudioManager.OnCommunicationDeviceChangedListener {
              // Reports only real route changes and keeps the wake lock in step.
              if (callActive) { syncProximity(); emitRoute(force = false) }
            }
            try { manager.addOnCommunicationDeviceChangedListener(ctx.mainExecutor, listener); commDeviceListener = listener } catch (_: Exception) { }
          }
        }
      }
      // A forced emit, so the JavaScript side learns the initial call route.
      applyCallRoute(true)
    } else if (!headset) {
      // No headset: play into the earpiece.
      getAudio()?.let { manager ->
        modeBefore = manager.mode
        // The mode is switched and saved only when no headset takes the audio.
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          try { manager.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }?.let { manager.setCommunicationDevice(it) } }
          catch (_: Exception) { }
        } else {
          @Suppress("DEPRECATION") manager.isSpeakerphoneOn = false
        }
      }
      emitRoute(true)
    } else {
      // Headset: when it is pulled, restart listening on the earpiece.
      val ctx = appContext.reactContext
      val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            // earpiece = true makes the restart skip hasHeadset, so it routes to the earpiece.
            startVoice(listen = true, earpiece = true)
          }
        }
      }
      val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
      // On API 33+ the receiver is registered as not exported.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx?.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      else ctx?.registerReceiver(receiver, filter)
      noisy = receiver
      emitRoute(true)
    }
    // headset is false for every call, so call tracks use voice-communication usage.
    val track = buildPlaybackTrack(headset)
    track.play()
    voiceTrack = track
    // Clearing after play drops anything queued for the previous session.
    voice.clear()
    voiceBytes.set(0)
    voiceWriter = Thread {
      // poll(timeout) over take(): the writer has to notice its track being replaced.
      while (voiceTrack === track) {
        // The interrupt from stopVoice ends the thread; a timeout only rechecks the track.
        val buffer = try { voice.poll(200, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { break } ?: continue
        voiceBytes.updateAndGet { maxOf(0, it - buffer.size) }
        // Audio taken while focus is lost is dropped, not written.
        if (voiceTrack === track && !audioFocusLost) track.write(buffer, 0, buffer.size)
      }
    }.also { it.start() }
    if (callActive) {
      // The peer track always has the same usage as the voice track.
      val peerPlayer = buildPlaybackTrack(earbuds = headset)
      peerPlayer.play()
      peerTrack = peerPlayer
      peer.clear()
      peerBytes.set(0)
      peerWriter = Thread {
        // Same replaceable-thread reason as voiceWriter.
        while (peerTrack === peerPlayer) {
          val buffer = try { peer.poll(200, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { break } ?: continue
          peerBytes.updateAndGet { maxOf(0, it - buffer.size) }
          if (peerTrack === peerPlayer && !audioFocusLost) peerPlayer.write(buffer, 0, buffer.size)
        }
      }.also { it.start() }
    }
  }

  @Synchronized
  private fun flushVoice() {
    // Queued and buffered audio is discarded, but the track itself is kept for the next chunks.
    voice.clear()
    voiceBytes.set(0)
    val track = voiceTrack ?: return
    try {
      track.pause()
      // flush drops unplayed data only while the track is paused or stopped, hence the pause
      // first.
      track.flush()
      // Playback stays paused while focus is lost.
      if (!audioFocusLost) track.play()
    } catch (_: IllegalStateException) { }
  }

  @Synchronized
  private fun stopVoice(keepMic: Boolean = false) {
    // Unregisters only what startVoice registered, as tracked by watchingDevices.
    if (watchingDevices) getAudio()?.unregisterAudioDeviceCallback(deviceCallback)
    watchingDevices = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (commDeviceListener as? AudioManager.OnCommunicationDeviceChangedListener)?.let {
        commDeviceListener = null
        try { getAudio()?.removeOnCommunicationDeviceChangedListener(it) } catch (_: Exception) { }
      }
    }
    // A restart into listening keeps the built-in mic preference.
    if (listening && !keepMic) record?.preferredDevice = null
    listening = false
    inHeadset = false
    callActive = false
    releaseProximity()
    // Unregistering a receiver twice throws IllegalArgumentException, which is swallowed.
    noisy?.let { receiver -> try { appContext.reactContext?.unregisterReceiver(receiver) } catch (_: IllegalArgumentException) { } }
    noisy = null
    val track = voiceTrack
    val sibling = peerTrack
    // With no tracks the method returns here, leaving the speaker settings, focus and audio mode
    // as they are.
    if (track == null && sibling == null) return
    // Nulling the tracks first ends the writer loops; the interrupt wakes a blocked poll, and each
    // join waits up to 500 ms before the tracks are stopped.
    voiceTrack = null
    peerTrack = null
    voice.clear()
    voiceBytes.set(0)
    peer.clear()
    peerBytes.set(0)
    voiceWriter?.interrupt()
    peerWriter?.interrupt()
    voiceWriter?.join(500)
    peerWriter?.join(500)
    voiceWriter = null
    peerWriter = null
    if (track != null) {
      try { track.stop() } catch (_: IllegalStateException) { }
      track.release()
    }
    if (sibling != null) {
      try { sibling.stop() } catch (_: IllegalStateException) { }
      sibling.release()
    }

    // A full stop resets the speaker choice and forgets the last emitted route, so the next
    // session emits afresh.
    if (!keepMic) {
      speakerWanted = true
      forceSpeaker = false
      lastEmittedRoute = null
    }
    // Focus goes only if the recorder is also gone.
    abandonAudioFocus(force = false)

    // Undoes the mode switch: SCO, then the communication device or speakerphone, then the saved
    // mode.
    modeBefore?.let { previous ->
      getAudio()?.let { manager ->
        stopScoIfNeeded(manager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          try { manager.clearCommunicationDevice() } catch (_: Exception) { }
        } else {
          @Suppress("DEPRECATION") manager.isSpeakerphoneOn = false
        }
        manager.mode = previous
      }
      modeBefore = null
    }
  }

  // Starts the foreground MeetingService for a call or a meeting; a phone meeting also
  // passes the playback capture consent and relays captured playback as events.
  private fun holdForeground(call: Boolean, phone: Boolean) {
    // Without a context no service starts and foregroundHeld stays false.
    val context = appContext.reactContext ?: return
    val chinese = Locale.getDefault().language == "zh"
    val text = if (call) {
      if (chinese) "正在语音通话" else "In a voice call"
    } else {
      if (chinese) "正在记录会议" else "Recording a meeting"
    }
    // A failed label lookup gives an empty label, which falls through to the fixed name.
    val loaded = try { context.applicationInfo.loadLabel(context.packageManager).toString().trim() }
    catch (_: Exception) { "" }
    // The explicitly set title wins over the app label
    val title = brandTitle.ifBlank { loaded.ifBlank { "Parlo" } }
    val intent = Intent(context, MeetingService::class.java).putExtra("title", title).putExtra("text", text)
    // Only a phone meeting with granted consent gets the projection result extras.
    if (phone) consent?.let { (code, data) -> intent.putExtra("code", code).putExtra("data", data) }
    // Callbacks are wired before the service is started.
    if (!call) {
      // These static callbacks forward bytes and levels from MeetingService as onPlayback events;
      // letForegroundGo clears them.
      MeetingService.onPlayback = { bytes, level ->
        sendEvent("onPlayback", mapOf("data" to Base64.encodeToString(bytes, Base64.NO_WRAP), "level" to level))
      }
      MeetingService.onPlaybackStopped = { sendEvent("onPlaybackStopped", emptyMap<String, Any>()) }
      // Without consent there is no playback capture to report.
      if (phone && consent == null) {
        sendEvent("onPlaybackStopped", emptyMap<String, Any>())
      }
    }
    // Set before the start call and cleared again if starting throws.
    MeetingService.wanted = true
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
      foregroundHeld = true
    } catch (_: Exception) {
      // The service could not start, so playback capture won't run either.
      MeetingService.wanted = false
      // The consent was passed but the service never ran, so the JavaScript side is told playback
      // stopped.
      if (!call && phone && consent != null) {
        sendEvent("onPlaybackStopped", emptyMap<String, Any>())
      }
    }
  }

  private fun letForegroundGo() {
    // Only a successful holdForeground sets the flag, so the teardown runs once per start.
    if (!foregroundHeld) return
    foregroundHeld = false
    MeetingService.onPlayback = null
    MeetingService.onPlaybackStopped = null
    MeetingService.wanted = false
    // The service is stopped only when it reports itself foreground; otherwise clearing wanted and
    // the callbacks is all that happens.
    if (!MeetingService.foreground) return
    appContext.reactContext?.let { ctx -> ctx.stopService(Intent(ctx, MeetingService::class.java)) }
  }

  // Stops capture: lets the foreground service go, stops the recorder and its reader,
  // releases the effects and gives up focus if nothing else plays.
  private fun stop() {
    letForegroundGo()
    // Clearing record before stop lets the reader's identity check end its loop; the join then
    // waits up to 500 ms.
    val dropped = record
    if (dropped != null) {
      record = null
      try { dropped.stop() } catch (_: IllegalStateException) { }
      reader?.join(500)
      reader = null
      // The effects go before the recorder whose session they are attached to.
      effects.forEach { it.release() }
      effects = emptyList()
      dropped.release()
    }
    // Focus stays while a voice or peer track still plays.
    abandonAudioFocus(force = false)
  }
}
