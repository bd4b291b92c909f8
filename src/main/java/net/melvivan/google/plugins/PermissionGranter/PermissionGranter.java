/*
 * Lets Unity request an Android runtime permission by a small integer code. The outcome goes back
 * through UnitySendMessage to a fixed game object and method, as the string PERMISSION_GRANTED or
 * PERMISSION_DENIED. Below API 23, or when the permission is already held, the answer is sent at
 * once. Otherwise a PermissionRequestFragment is added, which makes the system request and sends
 * the answer later.
 */
package net.melvivan.google.plugins.PermissionGranter;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionGranter {
    public static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "Permission_Listener";
    public static final String UNITY_CALLBACK_METHOD_NAME = "permissionRequestCallbackInternal";
    public static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    public static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    /**
     * Maps the integer code to a platform permission name. Only 0 (WRITE_EXTERNAL_STORAGE) is
     * known; any other value is logged and thrown, and callers turn that into a denial.
     */
    public static String getPermissionStringFromEnumInt(int permissionEnum) throws Exception {
        switch (permissionEnum) {
            case 0:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        Log.e("PermissionGranter", "Error. Unknown permissionEnum " + permissionEnum);
        throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
    }

    public static void grantPermission(int permissionEnum) {
        Activity activity = UnityPlayer.currentActivity;
        Log.i("PermissionGranter", "grantPermission " + permissionEnum);

        // Before API 23 permissions are granted at install time, so success is reported without
        // asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i("PermissionGranter", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            return;
        }
        try {
            String requiredPermission = getPermissionStringFromEnumInt(permissionEnum);
            int permissionCheck = activity.checkCallingOrSelfPermission(requiredPermission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionGranter", "already granted");
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                return;
            }
            PermissionRequestFragment fragment = PermissionRequestFragment.newInstance(permissionEnum);
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without a view; it exists only to make the request
            // and receive its callback.
            ft.add(0, fragment);
            ft.commit();
        } catch (Exception e) {
            Log.w("PermissionGranter", String.format("Unable to request permission: %s", e.getMessage()));
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
        }
    }
}
