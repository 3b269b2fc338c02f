/*
 * Exercises the VoiceCapture module's microphone capture, voice playback, call routing, proximity
 * lock and audio focus through a launched app. Each AudioTrack write is recorded by a Robolectric
 * listener as the track and a copy of its bytes. An optional latch holds writes back, like a full
 * track buffer, so tests can queue chunks behind a blocked write. Events come from JsSide. The
 * companion helpers build 16-bit PCM, Base64 and devices, and poll for conditions that worker
 * threads meet.
 */
package com.lorreza.voicecapture

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Looper
import android.os.PowerManager
import android.util.Base64
import com.lorreza.mohzi.JsSide
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VoiceCaptureTest {
  private lateinit var js: JsSide
  private lateinit var audio: AudioManager
  private val writes = CopyOnWriteArrayList<Pair<AudioTrack, ByteArray>>()
  /** While set, each write waits for it, as a track whose buffer is full. */
  @Volatile private var gate: CountDownLatch? = null
  /**
   * Runs on the writing thread. The bytes are copied so that later changes to the caller's buffer
   * cannot alter what was recorded.
   */
  private val tap = ShadowAudioTrack.OnAudioDataWrittenListener { track, bytes, _ ->
    writes.add(track to bytes.copyOf())
    // Waits at most five seconds, so a gate left closed cannot hang a test; close also opens it.
    gate?.await(5, TimeUnit.SECONDS)
  }
  private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
  private val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
  private val wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
  private val sco = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)

  @Before
  fun launch() {
    ShadowAudioTrack.addAudioDataListener(tap)
    js = JsSide()
    audio = js.app.getSystemService(AudioManager::class.java)!!
    // Only the speaker and earpiece are available at first; tests attach wired and Bluetooth
    // devices as needed.
    shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker, earpiece))
  }

  @After
  fun close() {
    // Opens the gate first so that a writer blocked in the listener can finish before the host is
    // destroyed.
    gate?.countDown()
    js.app.reactHost.destroy()
    // The listener list is static, so it is removed to keep it out of later tests.
    ShadowAudioTrack.removeAudioDataListener(tap)
  }

  @Test
  fun captureSendsPiecesWithTheirLevelsUntilStopped() {
    // Two whole pieces and a short last one: levels 0.5, 0.25 and 0.5.
    val pcm = samples(16384, 1600) + samples(-8192, 1600) + samples(16384, 50)
    JsSide.feedMicrophone(pcm)
    // A null mode is a plain capture: no audio focus is requested, as the null check below shows.
    js.call("start", null)
    await { js.events("onPiece").size == 3 }
    val pieces = js.events("onPiece")
    assertArrayEquals(pcm, js.data("onPiece").reduce { a, b -> a + b })
    // Each piece is 1600 samples: 16384/32768 = 0.5, 8192/32768 = 0.25, and the 50-sample tail is
    // again 0.5.
    assertEquals(listOf(0.5, 0.25, 0.5), pieces.map { it["level"] })
    assertNull(shadowOf(audio).lastAudioFocusRequest)

    // Default reads never run out, so this second capture keeps sending pieces until it is
    // stopped.
    ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {} }
    js.call("start", null)
    await { js.events("onPiece").size > 5 }
    js.call("stop")
    val sent = js.events("onPiece").size
    // No piece may arrive after stop; the 100 ms wait gives a late piece time to appear.
    Thread.sleep(100)
    assertEquals(sent, js.events("onPiece").size)
  }

  @Test
  fun callCaptureUsesVoiceCommunicationEffectsFocusAndTheService() {
    for (type in listOf(AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS)) {
      // Registers the echo-canceler and noise-suppressor types so that both effects are reported
      // as available.
      ShadowAudioEffect.addEffect(AudioEffect.Descriptor(type.toString(), type.toString(), "Insert", "effect", "test"))
    }
    val recorders = CopyOnWriteArrayList<AudioRecord>()
    // Collects each recorder the module creates; the empty feed ends the capture at once.
    JsSide.feedRecorders { recorders.add(it); ByteArray(0) }
    js.call("start", "call")
    await { recorders.isNotEmpty() }
    assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, recorders.single().audioSource)
    // Robolectric's effect shadow does not list effects on this SDK, so the module's own list is read.
    val effects = ReflectionHelpers.getField<List<AudioEffect>>(js.voice.module, "effects")
    // The echo canceler comes first and the noise suppressor second, and both must be enabled.
    assertEquals(listOf(AcousticEchoCanceler::class.java, NoiseSuppressor::class.java), effects.map { it.javaClass })
    assertTrue(effects.all { it.enabled })
    val focus = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
    assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.audioAttributes.usage)
    // A call capture also starts MeetingService, with this notification text in its intent.
    assertEquals("In a voice call", shadowOf(js.app).nextStartedService.getStringExtra(MeetingService.TEXT))
  }

  @Test
  fun voiceReachesBothTracksFlushDropsTheQueueAndStopRestoresTheMode() {
    // Starts from ringtone mode so that the test can see that exact mode restored afterwards.
    audio.mode = AudioManager.MODE_RINGTONE
    js.call("startVoice", "call")
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    js.call("playVoice", b64(samples(1, 240)))
    js.call("playPeerVoice", b64(samples(2, 240)))
    await { writes.size == 2 }
    val voice = trackOf(samples(1, 240))
    // The voice and peer chunks go to two different tracks.
    assertNotSame(voice, trackOf(samples(2, 240)))

    // With the gate closed, the third chunk's write blocks in the listener and the fourth waits in
    // the queue. flushVoice must drop the fourth, so only three writes exist after the gate opens.
    gate = CountDownLatch(1)
    js.call("playVoice", b64(samples(3, 240)))
    await { writes.size == 3 }
    js.call("playVoice", b64(samples(4, 240)))
    js.call("flushVoice")
    gate!!.countDown()
    // Gives a wrongly kept chunk 300 ms to be written.
    Thread.sleep(300)
    assertEquals(3, writes.size)

    js.call("stopVoice")
    assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
    // stopVoice releases every track that was written to.
    assertTrue(writes.all { it.first.state == AudioTrack.STATE_UNINITIALIZED })
  }

  @Test
  fun queuesDropTheOldestChunksAndIgnoreMalformedBase64() {
    js.call("startVoice", "call")
    // Malformed Base64 is dropped with no write and no error.
    js.call("playVoice", "not base64!")
    gate = CountDownLatch(1)
    js.call("playVoice", b64(samples(100, 10)))
    js.call("playPeerVoice", b64(samples(200, 10)))
    // Both first writes block on the gate, so each track's later chunks pile up in its own queue.
    await { writes.size == 2 }
    // Seven 1 s voice chunks against 6 s of room; five 0.1 s peer chunks against 0.42 s.
    for (n in 1..7) js.call("playVoice", b64(samples(n, 24000)))
    for (n in 1..5) js.call("playPeerVoice", b64(samples(n, 2400)))
    gate!!.countDown()
    // Two gated writes, then the 6 voice and 4 peer chunks that fit.
    await { writes.size == 2 + 6 + 4 }
    val voice = trackOf(samples(100, 10))
    // drop(1) skips the gated first write. The first byte of each chunk is the low byte of n, so
    // the oldest chunk, 1, is the one dropped from each queue.
    assertEquals((2..7).toList(), writes.filter { it.first === voice }.drop(1).map { it.second[0].toInt() })
    assertEquals((2..5).toList(), writes.filter { it.first !== voice }.drop(1).map { it.second[0].toInt() })
  }

  @Test
  fun callRoutesFollowTheSpeakerEarpieceWiredAndBluetooth() {
    js.call("startVoice", "call")
    js.call("setSpeakerphone", false)
    // With the speaker off and no headset, the call goes to the earpiece.
    assertEquals(mapOf("route" to "earpiece", "speakerOn" to false), js.call("getRoute"))
    attach(wired)
    attach(sco)
    // The platform moves the call on its own.
    audio.setCommunicationDevice(wired)
    shadowOf(audio).callOnCommunicationDeviceChangedListeners(wired)
    // Runs pending main-looper work so that queued route events are delivered before they are
    // read.
    shadowOf(Looper.getMainLooper()).idle()
    // The speaker at startVoice, the earpiece from setSpeakerphone(false), then one event for each
    // attach and one for the platform's own move back to wired.
    assertEquals(listOf("speaker", "earpiece", "wired", "bluetooth", "wired"), routes())
    assertEquals(true, js.events("onRoute").first()["speakerOn"])
  }

  @Test
  fun callRouteOrderIsForcedSpeakerBluetoothWiredThenPreference() {
    // notify = false keeps these attachments silent, so only the route chosen at start is
    // reported.
    attach(sco, notify = false)
    attach(wired, notify = false)
    js.call("startVoice", "call")
    // With both present and nothing forced, Bluetooth wins over wired.
    assertEquals("bluetooth", routes().last())
    js.call("setSpeakerphone", true)
    detach(sco)
    js.call("setSpeakerphone", false)
    detach(wired)
    // A2DP alone does not carry a call.
    shadowOf(audio).addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), true)
    // A forced speaker wins over any device; with it off, wired is picked; with wired gone, the
    // earpiece remains. The added A2DP device changes nothing.
    assertEquals(listOf("speaker", "wired", "earpiece"), routes().takeLast(3))
    assertEquals("earpiece", (js.call("getRoute") as Map<*, *>)["route"])
  }

  @Test
  fun listenPlaysInTheEarpieceMovesToEarphonesAndBackWhenNoisy() {
    js.call("startVoice", "listen")
    // Listen mode sets the earpiece as the communication device even though the speaker is
    // available.
    assertSame(earpiece, audio.communicationDevice)
    attach(wired)
    js.call("playVoice", b64(samples(1, 240)))
    await { writes.isNotEmpty() }
    // Listen playback is tagged as media.
    assertEquals(AudioAttributes.USAGE_MEDIA, writes.single().first.audioAttributes.usage)
    detach(wired, notify = false)
    // The wired device leaves silently, so the becoming-noisy broadcast is the only cue that moves
    // playback back to the earpiece.
    js.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("earpiece", "wired", "earpiece"), routes())
  }

  @Test
  fun proximityLockIsHeldOnlyWhileACallPlaysThroughTheEarpiece() {
    val power = js.app.getSystemService(PowerManager::class.java)
    // Marks the proximity level supported so that the module can take the lock.
    shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    js.call("startVoice", "call")
    // A call starts on the speaker, so no lock is taken yet.
    assertNull(ShadowPowerManager.getLatestWakeLock())
    js.call("setSpeakerphone", false)
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)
    js.call("setSpeakerphone", true)
    // Turning the speaker on releases the same lock; stopVoice leaves no lock held.
    assertFalse(lock.isHeld)
    js.call("setSpeakerphone", false)
    js.call("stopVoice")
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun focusLossPausesAndDropsGainResumesAndReclaimAsksAgain() {
    js.call("startVoice", "call")
    js.call("playVoice", b64(samples(1, 240)))
    await { writes.size == 1 }
    val track = writes.single().first
    val request = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
    val listener = request.onAudioFocusChangeListener!!
    // Transient loss pauses the track. The chunk played during the pause is dropped, not queued,
    // so only one write exists after the wait.
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.playState)
    js.call("playVoice", b64(samples(2, 240)))
    Thread.sleep(300)
    assertEquals(1, writes.size)
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
    // After a permanent loss, reclaimAudioFocus makes a new request, shown by a different request
    // object, and playback resumes.
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    js.call("reclaimAudioFocus")
    assertNotSame(request, shadowOf(audio).lastAudioFocusRequest.audioFocusRequest)
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
    // Each pair is (lost, permanent): transient loss, gain, permanent loss, then the regain from
    // the reclaim.
    assertEquals(listOf(true to false, false to false, true to true, false to false), focusEvents())
  }

  @Test
  fun repeatedTransientLossIsReportedOnceAndARefusedReclaimSendsNothing() {
    js.call("startVoice", "call")
    val listener = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener!!
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    // The repeated transient loss sends nothing new; the permanent loss does. The failed reclaim
    // sends no regain event.
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    js.call("reclaimAudioFocus")
    assertEquals(listOf(true to false, true to true), focusEvents())
  }

  @Test
  fun stopKeepsFocusWhileATrackStillPlays() {
    JsSide.feedMicrophone(ByteArray(0))
    js.call("start", "call")
    js.call("startVoice", "call")
    // stop ends capture, but the voice track still holds focus. Nothing is abandoned until
    // stopVoice abandons that same request.
    js.call("stop")
    assertNull(shadowOf(audio).lastAbandonedAudioFocusRequest)
    js.call("stopVoice")
    assertSame(shadowOf(audio).lastAudioFocusRequest.audioFocusRequest, shadowOf(audio).lastAbandonedAudioFocusRequest)
  }

  @Test
  fun destroyingTheHostStopsCaptureAndPlaybackAndGivesUpFocus() {
    ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {} }
    js.call("start", null)
    js.call("startVoice", "call")
    js.call("playVoice", b64(samples(1, 240)))
    await { writes.isNotEmpty() && js.events("onPiece").isNotEmpty() }
    // Destroying the host must stop capture, release the track and abandon focus, all checked
    // below.
    js.app.reactHost.destroy()
    val sent = js.events("onPiece").size
    Thread.sleep(100)
    assertEquals(sent, js.events("onPiece").size)
    assertEquals(AudioTrack.STATE_UNINITIALIZED, writes.single().first.state)
    assertSame(shadowOf(audio).lastAudioFocusRequest.audioFocusRequest, shadowOf(audio).lastAbandonedAudioFocusRequest)
  }

  private fun attach(device: AudioDeviceInfo, notify: Boolean = true) {
    // The shadow keeps communication devices and output devices in separate lists, and both
    // change. notify decides whether device callbacks fire.
    shadowOf(audio).addAvailableCommunicationDevice(device, false)
    shadowOf(audio).addOutputDevice(device, notify)
  }

  private fun detach(device: AudioDeviceInfo, notify: Boolean = true) {
    shadowOf(audio).removeAvailableCommunicationDevice(device, false)
    shadowOf(audio).removeOutputDevice(device, notify)
  }

  private fun routes() = js.events("onRoute").map { it["route"] }

  private fun focusEvents() = js.events("onAudioFocus").map { it["lost"] to it["permanent"] }

  /**
   * The track that wrote this exact chunk; throws if no write matches.
   */
  private fun trackOf(bytes: ByteArray) = writes.first { it.second contentEquals bytes }.first

  companion object {
    fun device(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    /**
     * Little-endian 16-bit: low byte, then high byte. For example, samples(-8192, 1) gives 0x00,
     * 0xE0.
     */
    fun samples(value: Int, count: Int) = ByteArray(count * 2) { if (it % 2 == 0) value.toByte() else (value shr 8).toByte() }

    fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Polls every 10 ms and fails with "timed out" after five seconds.
     */
    fun await(condition: () -> Boolean) {
      val deadline = System.currentTimeMillis() + 5000
      while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
      }
    }
  }
}
