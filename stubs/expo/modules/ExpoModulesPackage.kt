// Stand-in for Expo's ExpoModulesPackage: creates the app's Expo modules for the host.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(private val modulesList: List<Class<out Module>>) : ReactPackage {
  override fun createModules(): List<Module> = modulesList.map { it.getDeclaredConstructor().newInstance() }
}
