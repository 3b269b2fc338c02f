// Stand-in for React Native's ReactActivityDelegate: starts the application's host with its
// activity and passes activity results and the back button on to it.
package com.facebook.react

import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
  protected val activity: ReactActivity,
  val mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.onHostResume(activity)
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    reactHost.onActivityResult(activity, requestCode, resultCode, data)
  }

  /** True when the JS side handled the back button. */
  open fun onBackPressed(): Boolean = reactHost.onBackPressed()
}
