// Stand-in for React Native's ReactPackage: a package of native modules that the host creates.
package com.facebook.react

import expo.modules.kotlin.modules.Module

interface ReactPackage {
  fun createModules(): List<Module>
}
