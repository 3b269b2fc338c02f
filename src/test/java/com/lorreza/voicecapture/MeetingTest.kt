/*
 * Drives MeetingService through the VoiceCapture module as the JS side would. The tests ask for
 * playback-capture consent, start a meeting with or without phone audio, stop it, and check the
 * foreground notification. Each test clears the service's static fields and launches a fresh
 * JsSide. The static audio service binder is saved and put back after each test, because some
 * tests replace it with a proxy. Services are built from the intent the module started and given
 * one start command.
 */
package com.lorreza.voicecapture

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import com.lorreza.mohzi.JsSide
import com.lorreza.mohzi.MainActivity
import com.lorreza.mohzi.R
import com.lorreza.voicecapture.VoiceCaptureTest.Companion.await
import com.lorreza.voicecapture.VoiceCaptureTest.Companion.samples
import expo.modules.kotlin.HostPromise
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowService
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MeetingTest {
  private lateinit var js: JsSide
  /**
   * Reflects AudioManager's static sService so that tests can install a proxy. The value read at
   * construction is kept for restoring in close.
   */
  private val audioService = AudioManager::class.java.getDeclaredField("sService").apply { isAccessible = true }
  private val savedAudioService = audioService.get(null)

  @Before
  fun launch() {
    // These are static on the service and outlive a test, so they are cleared before each launch.
    MeetingService.wanted = false
    MeetingService.foreground = false
    MeetingService.onPlayback = null
    MeetingService.onPlaybackStopped = null
    // An empty feed makes every recorder read 0 at once, so a test that feeds no audio sees its
    // capture end straight away.
    JsSide.feedMicrophone(ByteArray(0))
    js = JsSide()
  }

  @After
  fun close() {
    // Runs each module's destroy listeners before the next test launches a new host.
    js.app.reactHost.destroy()
    audioService.set(null, savedAudioService)
  }

  @Test
  fun askPlaybackResolvesFromTheConsentScreensResult() {
    // An OK result with data resolves true; a canceled result with no data resolves false.
    assertEquals(true, consent(Activity.RESULT_OK, Intent()).value)
    assertEquals(false, consent(Activity.RESULT_CANCELED, null).value)
  }

  @Test
  fun aSecondAskResolvesTheFirstWithFalse() {
    // Only one consent request stays open: the second ask settles the first with false, and the
    // second stays pending.
    val first = js.call("askPlayback") as HostPromise
    val second = js.call("askPlayback") as HostPromise
    assertEquals(false, first.value)
    assertFalse(second.settled)
  }

  @Test
  fun meetingRunsTheForegroundServiceUntilStopped() {
    js.call("start", "meeting")
    val service = runService()
    val notification = shadowOf(service).lastForegroundNotification
    // The notification id and channel are fixed; the title defaults to the app label.
    assertEquals(7107, shadowOf(service).lastForegroundNotificationId)
    assertEquals("mohzi-meeting", notification.channelId)
    assertEquals("Mohzi", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Recording a meeting", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(R.mipmap.ic_launcher_monochrome, notification.smallIcon.resId)
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    js.call("stop")
    // Stop reaches the service through stopService on the application, which shows up as the next
    // stopped service.
    assertEquals(MeetingService::class.java.name, shadowOf(js.app).nextStoppedService.component!!.className)
  }

  @Test
  fun brandTitleNamesTheNotificationAndABlankOneFallsBackToTheLabel() {
    js.call("setBrandTitle", "Acme Notes")
    js.call("start", "meeting")
    assertEquals("Acme Notes", shadowOf(runService()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    // A title of only spaces counts as blank, so the next notification goes back to the app label.
    js.call("setBrandTitle", "   ")
    js.call("start", "meeting")
    assertEquals("Mohzi", shadowOf(runService()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
  }

  @Test
  fun phoneMeetingRelaysTheCapturedPlayback() {
    fakeAudioPolicyService()
    // The level is RMS over 32768. 1600 samples of 16384 give 0.5, and 50 samples of -8192 give
    // 0.25. The first piece ends after 1600 samples.
    val phone = samples(16384, 1600) + samples(-8192, 50)
    // Only the REMOTE_SUBMIX recorder gets the phone audio; the microphone recorder reads nothing.
    JsSide.feedRecorders { if (it.audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX) phone else ByteArray(0) }
    assertEquals(true, consent(Activity.RESULT_OK, projectionConsent()).value)
    js.call("start", "meeting-phone")
    runService()
    // The stop event arrives once the submix feed reads 0, so by then every playback piece has
    // been sent.
    await { js.events("onPlaybackStopped").isNotEmpty() }
    val pieces = js.events("onPlayback")
    assertArrayEquals(phone, js.data("onPlayback").reduce { a, b -> a + b })
    assertEquals(listOf(0.5, 0.25), pieces.map { it["level"] })
  }

  @Test
  fun aStartWithoutConsentDuringPhoneCaptureReportsTheCaptureStopped() {
    fakeAudioPolicyService()
    // A source with only default reads never runs out, so the phone capture keeps going until it
    // is stopped.
    ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {} }
    consent(Activity.RESULT_OK, projectionConsent())
    js.call("start", "meeting-phone")
    val service = runService()
    await { js.events("onPlayback").isNotEmpty() }
    // A second start command carries the notification text but no consent. It ends the running
    // phone capture, and that end is reported exactly once.
    service.onStartCommand(Intent(service, MeetingService::class.java).putExtra(MeetingService.TEXT, "Still recording"), 0, 2)
    assertEquals(1, js.events("onPlaybackStopped").size)
  }

  @Test
  fun phoneMeetingWithoutConsentReportsPlaybackStoppedAtOnce() {
    // Without consent the phone part cannot start, so the stop event is sent before start returns.
    js.call("start", "meeting-phone")
    assertEquals(1, js.events("onPlaybackStopped").size)
  }

  @Test
  @Config(shadows = [RefusedProjection::class])
  fun aRefusedProjectionFallsBackToTheMicrophoneAndARefusedFallbackStops() {
    // Intent() holds no projection token. The shadow refuses the projection type, and the service
    // stays in the foreground on the microphone.
    consent(Activity.RESULT_OK, Intent())
    js.call("start", "meeting-phone")
    val service = runService()
    assertNotNull(shadowOf(service).lastForegroundNotification)
    assertFalse(shadowOf(service).isStoppedBySelf)
    assertEquals(1, js.events("onPlaybackStopped").size)

    // This service throws in startForeground for every type, so it stops itself.
    val refused = Robolectric.buildService(MeetingService::class.java, Intent()).create().get()
    shadowOf(refused).setThrowInStartForeground(IllegalStateException("refused"))
    refused.onStartCommand(Intent(), 0, 1)
    assertTrue(shadowOf(refused).isStoppedBySelf)
  }

  @Test
  fun aServiceNoLongerWantedStopsItselfAfterEnteringTheForeground() {
    js.call("start", "meeting")
    val intent = shadowOf(js.app).nextStartedService
    js.call("stop")
    // Stop ran before the service was created. The service still enters the foreground first, then
    // finds it is no longer wanted and stops itself.
    val service = Robolectric.buildService(MeetingService::class.java, intent).create().startCommand(0, 1).get()
    assertNotNull(shadowOf(service).lastForegroundNotification)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun levelIsTheRmsOfWholeSamples() {
    // Of the 5 bytes, only the two whole samples count: 16384/32768 gives 0.5. A single byte holds
    // no whole sample, so its level is 0.
    assertEquals(0.5, levelOf(samples(16384, 2) + byteArrayOf(0x7f), 5), 0.0)
    assertEquals(0.0, levelOf(byteArrayOf(0x7f), 1), 0.0)
  }

  private fun consent(resultCode: Int, data: Intent?): HostPromise {
    val promise = js.call("askPlayback") as HostPromise
    val asked = shadowOf(js.activity).nextStartedActivityForResult
    // 7108 is the consent screen's request code. The result goes back through the activity and the
    // host to the module's activity-result listeners.
    assertEquals(7108, asked.requestCode)
    shadowOf(js.activity).receiveResult(asked.intent, resultCode, data)
    return promise
  }

  /** Runs MeetingService for the intent that the module started, as Android would. */
  private fun runService(): MeetingService =
    Robolectric.buildService(MeetingService::class.java, shadowOf(js.app).nextStartedService).create().startCommand(0, 1).get()

  /** The consent screen's data: a projection token that the system would hand back. */
  private fun projectionConsent(): Intent {
    // The token and the proxy refer to each other. The proxy's asBinder returns the token, and the
    // token's queryLocalInterface returns the proxy, so unwrapping the binder yields the
    // projection proxy.
    lateinit var token: Binder
    val projection = fake("android.media.projection.IMediaProjection") { token }
    token = object : Binder() { override fun queryLocalInterface(descriptor: String) = projection as IInterface }
    return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
  }

  /** The audio service's side of playback capture: it registers the capture's audio policy. */
  private fun fakeAudioPolicyService() = audioService.set(null, fake("android.media.IAudioService") { "policy" })

  /**
   * A dynamic proxy for a hidden system interface. asBinder and registerAudioPolicy return
   * answer(); boolean methods return true only for canProjectAudio; int methods return 0; all else
   * returns null.
   */
  private fun fake(name: String, answer: () -> Any): Any {
    val type = Class.forName(name)
    return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
      when {
        method.name == "asBinder" || method.name == "registerAudioPolicy" -> answer()
        method.returnType == Boolean::class.javaPrimitiveType -> method.name == "canProjectAudio"
        method.returnType == Int::class.javaPrimitiveType -> 0
        else -> null
      }
    }
  }
}

/** The system refusing the media projection foreground type, as without a valid consent. */
@Implements(Service::class)
class RefusedProjection : ShadowService() {
  @Implementation
  override fun startForeground(id: Int, notification: Notification, foregroundServiceType: Int) {
    // Refuses only when the media projection bit is among the requested types. A microphone-only
    // start passes on to the normal shadow.
    if (foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0) throw SecurityException("refused")
    super.startForeground(id, notification, foregroundServiceType)
  }
}
