package com.lorreza.voicecapture

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Generated Expo module binding metadata: the declared Kotlin type.
internal object VoiceCaptureAsyncFunctionType5 : (() -> KType) {
  /**
   * This async binding's declared type is Promise.
   */
  override fun invoke() = typeOf<Promise>()
}
