package com.lorreza.mohzi

import android.content.Intent
import android.media.AudioRecord
import android.util.Base64
import expo.modules.kotlin.ModuleHolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CopyOnWriteArrayList

/** Launches the app from its launch intent and plays the JS side's part through the host. */
class JsSide {
  val launch: Intent = RuntimeEnvironment.getApplication().let { it.packageManager.getLaunchIntentForPackage(it.packageName)!! }
  val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
  val activity: MainActivity get() = controller.get()
  val app = activity.application as MainApplication
  val voice: ModuleHolder = app.reactHost.getModule("VoiceCapture")!!
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

  init { voice.addListener { name, body -> events.add(name to body) } }

  fun call(name: String, vararg args: Any?): Any? = voice.call(name, *args)

  fun events(name: String) = events.filter { it.first == name }.map { it.second.orEmpty() }

  /** The decoded audio of each event of this name. */
  fun data(name: String) = events(name).map { Base64.decode(it["data"] as String, 0) }

  companion object {
    /** Feeds each new recorder from its own bytes, then reports the end with a read of 0. */
    fun feedRecorders(pcmFor: (AudioRecord) -> ByteArray) {
      val sources = HashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
      ShadowAudioRecord.setSourceProvider { record ->
        synchronized(sources) {
          sources.getOrPut(record) {
            val pcm = pcmFor(record)
            var at = 0
            object : ShadowAudioRecord.AudioRecordSource {
              override fun readInByteArray(buf: ByteArray, off: Int, size: Int, isBlocking: Boolean): Int {
                val n = minOf(size, pcm.size - at)
                System.arraycopy(pcm, at, buf, off, n)
                at += n
                return n
              }
            }
          }
        }
      }
    }

    fun feedMicrophone(pcm: ByteArray) = feedRecorders { pcm }
  }
}
