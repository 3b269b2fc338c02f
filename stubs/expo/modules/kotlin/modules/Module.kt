// Stand-in for Expo's Module: a native module with its definition, context and events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.listeners.forEach { it(name, body) }
  }
}
