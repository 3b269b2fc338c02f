/*
 * Checks the launched app: the launch intent opens MainActivity, and the VoiceCapture module is on
 * the host with all five features reported true. It also checks how the back button behaves on
 * Android R and at the default SDK.
 */
package com.lorreza.mohzi

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsFromTheLaunchIntentWithVoiceCaptureOnTheHost() {
    val js = JsSide()
    assertEquals(MainActivity::class.java.name, js.launch.component!!.className)
    assertEquals("Mohzi", js.app.getString(R.string.app_name))
    assertEquals("VoiceCapture", js.voice.name)
    assertEquals(
      listOf("meetingService", "playbackCapture", "listenVoice", "audioRouting", "audioFocus").associateWith { true },
      js.voice.constants,
    )
  }

  @Test
  fun backOnRMovesTheTaskBackWithoutFinishing() {
    val js = JsSide()
    // SDK_INT is patched to R only for this call. The finally block sets it back to 35 even if the
    // call throws, so the value cannot leak into later tests.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      js.activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    // On R, back moves the task behind other apps and leaves the activity alive.
    assertTrue(shadowOf(js.activity).isTaskMovedToBack)
    assertFalse(js.activity.isFinishing)
  }

  @Test
  fun backFromSFinishes() {
    val js = JsSide()
    // At the default SDK, the same back press finishes the activity instead.
    js.activity.onBackPressed()
    assertFalse(shadowOf(js.activity).isTaskMovedToBack)
    assertTrue(js.activity.isFinishing)
  }
}
