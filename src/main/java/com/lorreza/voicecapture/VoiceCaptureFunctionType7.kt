package com.lorreza.voicecapture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Generated Expo module binding metadata: the declared Kotlin type.
internal object VoiceCaptureFunctionType7 : (() -> KType) {
  /**
   * This binding's declared type is a non-null String.
   */
  override fun invoke() = typeOf<String>()
}
