// Stand-in for Expo's ModuleHolder: calls a module's functions by name as the JS side does,
// reads its constants and hands its events to listeners.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

class ModuleHolder(val module: Module, appContext: AppContext) {
  init { module.appContext = appContext }

  val definition = module.definition()
  val name: String? get() = definition.name
  val constants: Map<String, Any?> get() = definition.constants.mapValues { it.value() }

  /** A Function's result, or for an AsyncFunction the promise that it answers. */
  fun call(name: String, vararg args: Any?): Any? {
    definition.functions[name]?.let { return it(args.toList()) }
    val async = definition.asyncFunctions[name] ?: throw IllegalArgumentException("No function $name")
    return HostPromise().also { async(args.toList(), it) }
  }

  fun addListener(listener: (String, Map<String, Any?>?) -> Unit) {
    module.appContext.listeners.add(listener)
  }
}

/** The promise that the host hands an AsyncFunction; it keeps the first answer. */
class HostPromise : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var errorCode: String? = null

  override fun resolve(value: Any?) {
    if (settled) return
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    errorCode = code
    settled = true
  }
}
