// Stand-in for Expo's AppContext: the context and activity a module sees, and where its events go.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class AppContext(val reactContext: Context?) {
  @Volatile var currentActivity: Activity? = null
  internal val listeners = CopyOnWriteArrayList<(String, Map<String, Any?>?) -> Unit>()
}
