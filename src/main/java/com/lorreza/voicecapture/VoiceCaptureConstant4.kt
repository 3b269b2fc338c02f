package com.lorreza.voicecapture

// Generated Expo module constant value.
internal object VoiceCaptureConstant4 : (() -> Any?) {
  /**
   * Always evaluates to true, with no platform or version check.
   */
  override fun invoke() = true
}
