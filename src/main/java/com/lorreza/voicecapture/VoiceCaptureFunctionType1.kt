package com.lorreza.voicecapture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Generated Expo module binding metadata: the declared Kotlin type.
internal object VoiceCaptureFunctionType1 : (() -> KType) {
  /**
   * This binding's declared type is a nullable String.
   */
  override fun invoke() = typeOf<String?>()
}
