/*
 * Answers two device questions: whether an app-op is allowed for this app's own uid and package,
 * and whether the MIUI version property is set.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.cyvevo.ondjoss.AppShell;

import java.lang.reflect.Method;

public class AppOpsUtils {

    @TargetApi(19)
    public static boolean isOpAllowed(int opId) {
        try {
            final AppOpsManager appOpsMgr = (AppOpsManager)
                    AppShell.appContext.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow(int op, int uid, String package) is looked up by reflection. Any
            // failure there or in the call is logged, and the op is reported as allowed.
            final Method m = AppOpsManager.class.getMethod(
                    "checkOpNoThrow", new Class[] { Integer.TYPE, Integer.TYPE, String.class });
            final Object result = m.invoke(appOpsMgr, opId, Process.myUid(),
                    AppShell.appContext.getPackageName());
            final int intVal = (Integer) result;
            return intVal == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            AppLog.logException(e);
            return true;
        }
    }

    public static boolean isMiui() {
        final String miuiName = Utils.getSystemProperty("ro.miui.ui.version.name");
        return !TextUtils.isEmpty(miuiName);
    }
}
