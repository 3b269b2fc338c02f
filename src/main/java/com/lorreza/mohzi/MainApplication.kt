package com.lorreza.mohzi

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

// 这是 Android App 级入口之一。React Native 和 Expo 会在这里完成全局接入。
class MainApplication : Application(), ReactApplication {

  /**
   * Built lazily on first access, not when the Application object is constructed.
   */
  override val reactHost: ReactHost by lazy {
    // React Native 的宿主在这里创建，JS bundle 由它加载。
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // 设定 React Native 的发布级别，无法识别时退回 STABLE。
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // "stable".uppercase() is "STABLE"; the catch only matters if that name is missing from
      // ReleaseLevel.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // The release level is set before this, so it is already in place when React Native loads.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Expo modules see each configuration change after the platform has applied it.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
