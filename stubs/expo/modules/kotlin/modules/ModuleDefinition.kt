// Stand-in for Expo's module definition DSL: records the names, functions, constants and
// lifecycle listeners that a module declares.
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.typeOf

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name: String? = null
  val events = mutableListOf<String>()
  val constants = mutableMapOf<String, () -> Any?>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  val activityResultListeners = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  val destroyListeners = mutableListOf<() -> Unit>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events.addAll(names) }

  fun Constant(name: String, body: () -> Any?) { constants[name] = body }

  @JvmName("FunctionWithoutArgs")
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }

  // Only the first argument is taken, by an unchecked cast; Expo converts arguments and throws
  // when their count does not match.
  @Suppress("UNCHECKED_CAST")
  fun <P0, R> Function(name: String, body: (P0) -> R) { functions[name] = { args -> body(args[0] as P0) } }

  /** A body that takes a Promise answers through it; any other body's result or CodedException does. */
  @Suppress("UNCHECKED_CAST")
  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    val takesPromise = typeOf<P0>() == typeOf<Promise>()
    asyncFunctions[name] = { args, promise ->
      if (takesPromise) body(promise as P0)
      else try {
        // Unlike Expo, which rejects the promise on any thrown exception, only CodedException
        // rejects here; other exceptions reach the caller.
        promise.resolve(body(args[0] as P0).takeUnless { it == Unit })
      } catch (e: CodedException) {
        promise.reject(e.code, e.message, e)
      }
    }
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { activityResultListeners.add(body) }

  fun OnDestroy(body: () -> Unit) { destroyListeners.add(body) }
}
