// The app's Expo modules, as Expo's autolinking would generate the list.
package expo.modules;

import com.lorreza.voicecapture.VoiceCaptureModule;
import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.<Class<? extends Module>>asList(VoiceCaptureModule.class);
  }
}
