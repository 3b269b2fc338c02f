// Stand-in for React Native's ReactHost: once an activity starts it, it creates the Expo modules
// that its packages name and lets a caller do what the JS bundle does with them.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.events.OnActivityResultPayload

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  private var modules: List<ModuleHolder> = emptyList()

  fun onHostResume(activity: Activity) {
    if (modules.isEmpty()) {
      modules = packages.flatMap { it.createModules() }.map { ModuleHolder(it, AppContext(context)) }
    }
    modules.forEach { it.module.appContext.currentActivity = activity }
  }

  /** The module that answers to this name, as the JS side asks for it. */
  fun getModule(name: String): ModuleHolder? = modules.firstOrNull { it.name == name }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    modules.forEach { holder -> holder.definition.activityResultListeners.forEach { it(activity, payload) } }
  }

  /** No JS bundle handles the back button here. */
  fun onBackPressed(): Boolean = false

  fun destroy() {
    modules.forEach { holder -> holder.definition.destroyListeners.forEach { it() } }
    modules = emptyList()
  }
}
