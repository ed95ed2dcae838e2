/*
 * Static helpers that enable, disable or query an app component through a PackageManager, and
 * check whether a service class is among the running services. The two PackageManager helpers get
 * the manager by calling, through reflection, a no-argument method on the Context whose class and
 * method names are built at run time by StringDecoder, then cast the result. Every failure on that
 * path is rethrown unchanged through rethrow.
 */
package com.assaabloy.mobilekeys.api.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.ble.gatt.StringDecoder;
import app.ble.gatt.CharSourceD;
import app.ble.gatt.CharCodeOne;
import app.ble.gatt.KeyProviderD;
import app.ble.gatt.KeyProviderC;

/**
 * This is a static utility class for working with Android Component operations
 */
public class AndroidComponentUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(AndroidComponentUtil.class);

  // No instantiation
  private AndroidComponentUtil() {
  }

  public static void toggleComponent(final Context context, final Class component, final boolean enabled) {
    final ComponentName componentName = new ComponentName(context, component);
    try {
      // Method looked up reflectively by encoded class and method names, invoked on the context
      final Method method = Class.forName(StringDecoder.decodeWithThreeChars("",
          (char) (KeyProviderD.mask() ^ 0xeaac6b3),
          (char) (CharCodeOne.mask() ^ 0x9cbc9469),
          (char) (CharSourceD.mask() ^ 0x55f0d5a6)))
          .getMethod(StringDecoder.decodeWithTwoChars("",
              (char) (CharCodeOne.mask() ^ 0x9cbc9448),
              (char) (KeyProviderC.mask() ^ 0xf5012996)));
      final Object result;
      try {
        result = method.invoke(context, new Object[0]);
      } catch (InvocationTargetException e) {
        // Unwrapping gives callers the exception thrown inside the reflected method instead of the
        // reflection wrapper.
        throw e.getCause();
      }
      // A result that is not a PackageManager raises ClassCastException, which the outer catch
      // rethrows.
      final PackageManager pm = (PackageManager) result;
      // Passing false writes DISABLED rather than restoring the manifest default, and
      // DONT_KILL_APP asks the system not to stop the app for this change.
      pm.setComponentEnabledSetting(
          componentName,
          enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP
      );
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public static boolean isComponentEnabled(final Context context, final Class component) {
    final ComponentName componentName = new ComponentName(context, component);
    try {
      // Method looked up reflectively by encoded class and method names, invoked on the context
      final Method method = Class.forName(StringDecoder.decodeWithTwoChars("",
          (char) (KeyProviderD.mask() ^ 0xeaac677),
          (char) (KeyProviderC.mask() ^ 0xf501299a)))
          .getMethod(StringDecoder.decodeWithTwoChars("",
              (char) (CharCodeOne.mask() ^ 0x9cbc9484),
              (char) (KeyProviderC.mask() ^ 0xf5012991)));
      final Object result;
      try {
        result = method.invoke(context, new Object[0]);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      final PackageManager pm = (PackageManager) result;
      final int componentState = pm.getComponentEnabledSetting(componentName);
      // Only an explicit ENABLED state yields true; DEFAULT, DISABLED or any other state yields
      // false.
      return componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public static boolean isServiceRunning(final Context context, final Class component) {
    final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE as the limit requests every entry the system returns; an empty list ends
    // in false.
    for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      final String serviceClassName = service.service.getClassName();
      final String componentName = component.getName();
      // Matching uses the fully qualified class name, so a same-named class in another package
      // does not match.
      if (componentName.equals(serviceClassName)) {
        return true;
      }
    }
    return false;
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    // The cast to T is erased at run time, so any Throwable, checked or not, leaves unchanged. The
    // RuntimeException return type lets callers write throw rethrow(...) so the compiler treats
    // that path as ending.
    throw (T) thrown;
  }

}
