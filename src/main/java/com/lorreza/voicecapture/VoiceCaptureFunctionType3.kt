package com.lorreza.voicecapture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Generated Expo module binding metadata: the declared Kotlin type.
internal object VoiceCaptureFunctionType3 : (() -> KType) {
  /**
   * This binding's declared type is a non-null Boolean.
   */
  override fun invoke() = typeOf<Boolean>()
}
