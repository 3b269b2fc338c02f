// The app's package list, as React Native's autolinking would generate it.
package com.facebook.react;

import android.app.Application;
import expo.modules.ExpoModulesPackage;
import expo.modules.ExpoModulesPackageList;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the list of native packages for the app's host from the Expo module classes.
 */
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  /**
   * Returns a new mutable list on each call, holding one package that wraps the classes from
   * ExpoModulesPackageList.
   */
  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new ExpoModulesPackage(ExpoModulesPackageList.getModulesList())
    ));
  }
}
