package com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Helps setting up runtime permissions
 */
public class RuntimePermissionHelper {

    /**
     * Determine if application has permission to use the following device's resource
     * @permission String device's permission to check
     * @return true, if permission has been granted
     */
    public static boolean hasPermissions(Context context, String permission) {
        return hasPermissions(context, new String[]{permission});
    }

    /**
     * Determine if application has permission to use the following devices resources
     * @permission String[] set of device's permissions to check
     * @return false, if at least one of checked permissions is pending
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Only PERMISSION_DENIED counts as missing. An empty array yields true.
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_DENIED)
                return false;
        }
        return true;
    }

    /**
     * Request permission to use the following device's resource
     * @requestCode integer constant used to differentiate permission setups from each other
     * @permission String device's permission requested
     * @rationale string describing the reason why permission is asked for
     */
    public static void requestPermissions(Activity activity, String permission, int requestCode, String rationale) {
        requestPermissions(activity, new String[]{permission}, requestCode, rationale);
    }

    /**
     * Request permission to use the following devices resources
     * @requestCode integer constant used to differentiate permission setups from each other
     * @permissions String[] device's permission requested
     * @rationale string describing the reason why permission is asked for
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode,
                                          String rationale) {
        // Nothing is requested when everything is already granted or the array is empty. The
        // length check is needed for permissions[0] below.
        if (!hasPermissions(activity, permissions) && permissions.length > 0) {
            // Show rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                // The rationale decision uses the first permission only. The Toast appears
                // alongside the system dialog, not before it.
                Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Must be called in the callback of activity in which this class is used.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, Object object) {

        // An empty result means the request was interrupted, so nothing runs.
        if (grantResults.length == 0) {
            return;
        }
        List<String> perms = new ArrayList<>();
        List<String> permsNot = new ArrayList<>();
        // Assumes grantResults has at least as many entries as permissions.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                perms.add(permissions[i]);
            else {
                permsNot.add(permissions[i]);
            }
        }
        // Annotated methods run only when every requested permission was granted.
        if (perms.isEmpty() || !permsNot.isEmpty()) {
            return;
        }
        runAnnotatedMethods(object, requestCode);
    }

    /**
     * AndroidAnnotations generates subclasses whose names end in "_" and implement HasViews. The
     * class is looked up by name, so the check works without that library on the classpath.
     */
    private static boolean isUsingAndroidAnnotations(Object object) {
        if (!object.getClass().getSimpleName().endsWith("_")) {
            return false;
        }

        try {
            Class<?> clazz = Class.forName("org.androidannotations.api.view.HasViews");
            return clazz.isInstance(object);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void runAnnotatedMethods(Object object, int requestCode) {
        Class<?> clazz = object.getClass();
        if (isUsingAndroidAnnotations(object)) {
            // getSuperclass to get original activity class (instead of the generated one)
            clazz = clazz.getSuperclass();
        }

        // getDeclaredMethods returns only this class's own methods, not inherited ones, in no
        // defined order. Several matches for one code run in that unspecified order.
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.isAnnotationPresent(AfterPermissionGranted.class)) {
                AfterPermissionGranted methodAnnotation = method.getAnnotation(AfterPermissionGranted.class);

                if (methodAnnotation.value() == requestCode) {
                    // Method must take no parameters so that we can invoke it
                    if (method.getParameterTypes().length > 0) {
                        // Only parameterless methods can be invoked. Others abort the remaining
                        // scan with this exception.
                        throw new RuntimeException(
                                "Cannot execute non-void method " + method.getName());
                    }

                    try {
                        // Make method accessible if private
                        if (!method.isAccessible()) {
                            method.setAccessible(true);
                        }
                        method.invoke(object);
                    } catch (IllegalAccessException e) {
                        // Failures inside the invoked method are logged and not rethrown, so the
                        // scan continues.
                        Log.e("RuntimePermissionHelper", "runDefaultMethod:IllegalAccessException", e);
                    } catch (InvocationTargetException e) {
                        Log.e("RuntimePermissionHelper", "runDefaultMethod:InvocationTargetException", e);
                    }
                }
            }
        }
    }
}
