package com.lorreza.voicecapture

import android.os.Build

// Generated Expo module constant value.
internal object VoiceCaptureConstant2 : (() -> Any?) {
  /**
   * True only on Android 10 (Q) and later, where playback capture exists.
   */
  override fun invoke() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
