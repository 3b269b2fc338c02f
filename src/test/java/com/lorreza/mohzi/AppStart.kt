/*
 * Runs the app end to end under Robolectric. It feeds the microphone either the file named by the
 * pcm property or a generated tone, and starts a meeting as the JS side would. It then runs the
 * service from the intent that the module started. Finally it waits for the pieces to come back
 * and prints each piece's size and level and the notification's title and text.
 */
package com.lorreza.mohzi

import com.lorreza.voicecapture.MeetingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/**
 * The start example: `mvn test -Dtest=AppStart [-Dpcm=file.raw]`. Launches the app and, as the JS
 * side would, records a meeting from 16 kHz 16-bit mono PCM (without a file, a one-second tone).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun recordAMeeting() {
    val pcm = System.getProperty("pcm")?.let { File(it).readBytes() } ?: ByteArray(32000).also { tone ->
      for (i in 0 until tone.size / 2) {
        // A 440 Hz sine at 16 kHz with amplitude 8000. Each sample is stored little-endian, low
        // byte first and then the high byte from shr 8. 16000 samples fill the 32000 bytes: one
        // second.
        val sample = (8000 * sin(2 * PI * 440 * i / 16000)).toInt()
        tone[2 * i] = sample.toByte()
        tone[2 * i + 1] = (sample shr 8).toByte()
      }
    }
    // Set before start so that the recorder the module creates reads these bytes.
    JsSide.feedMicrophone(pcm)
    val js = JsSide()
    js.call("start", "meeting")
    val intent = shadowOf(js.app).nextStartedService
    val service = Robolectric.buildService(MeetingService::class.java, intent).create().startCommand(0, 1).get()
    val deadline = System.currentTimeMillis() + 10_000
    // Waits until the pieces add up to the input rounded down to whole 16-bit samples, or ten
    // seconds pass. For example, a 5-byte file expects 4 bytes.
    while (js.data("onPiece").sumOf { it.size } < pcm.size / 2 * 2 &&
      System.currentTimeMillis() < deadline) Thread.sleep(20)
    js.data("onPiece").zip(js.events("onPiece")) { bytes, piece ->
      println("onPiece: ${bytes.size} bytes, level %.4f".format(piece["level"]))
    }
    val notification = shadowOf(service).lastForegroundNotification
    println("notification: ${notification.extras.getString("android.title")} - ${notification.extras.getString("android.text")}")
    js.call("stop")
  }
}
