/*
 * Reports whether the app may post notifications by asking AppOpsManager for the post-notification
 * operation mode of this app's uid and package.
 */
package radar.accurate.weather.forecast.helpers;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationPermissionChecker {

  private Context context;

  public NotificationPermissionChecker(Context context) {
    this.context = context;
  }


  /**
   * Returns true before KitKat and the result of the mode check from KitKat on. It returns false
   * when any reflection step fails.
   */
  public boolean canPostNotifications() {

    // checkOpNoThrow and OP_POST_NOTIFICATION are hidden, so they are reached through reflection
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

      AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
      ApplicationInfo appInfo = context.getApplicationInfo();
      String pkg = context.getApplicationContext().getPackageName();
      int uid = appInfo.uid;

      try {
        Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
        Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
        Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
        // OP_POST_NOTIFICATION is a static field, so the object passed to get is ignored.
        int value = (Integer) opPostNotificationValue.get(Integer.class);
        // Only MODE_ALLOWED counts as permitted; ignored, errored or default modes all give false.
        return ((Integer) checkOpNoThrowMethod.invoke(appOpsMgr, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (NoSuchFieldException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    } else {
      return true;
    }

    return false;
  }
}
