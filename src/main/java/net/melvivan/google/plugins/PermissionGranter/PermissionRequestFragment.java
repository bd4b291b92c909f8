/*
 * A headless fragment that makes one runtime permission request for PermissionGranter and forwards
 * the user's answer to Unity. The permission code travels in the arguments bundle, is reused as
 * the request code, and is checked again when the result arrives. Once an answer is sent, the
 * fragment removes itself from the current activity.
 */
package net.melvivan.google.plugins.PermissionGranter;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionRequestFragment extends Fragment {
    private static final String KEY_REQUESTED = "requested";

    public static PermissionRequestFragment newInstance(int permissionEnum) {
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_REQUESTED, permissionEnum);
        fragment.setArguments(args);
        return fragment;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onStart() {
        super.onStart();
        int requested = getArguments().getInt(KEY_REQUESTED);
        try {
            String[] permissions = {
                    PermissionGranter.getPermissionStringFromEnumInt(requested)
            };
            Log.i("PermissionGranter", "fragment start " + permissions[0]);
            // The enum code doubles as the request code, so code 0 gives requestCode 0, which
            // onRequestPermissionsResult compares against.
            requestPermissions(permissions, requested);
        } catch (Exception e) {
            // An unknown code never reaches the system dialog, so Unity gets a denial immediately.
            Log.w("PermissionGranter", String.format("Unable to request permission: %s", e.getMessage()));
            UnityPlayer.UnitySendMessage(PermissionGranter.UNITY_CALLBACK_GAMEOBJECT_NAME, PermissionGranter.UNITY_CALLBACK_METHOD_NAME, PermissionGranter.PERMISSION_DENIED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("PermissionGranter", "onRequestPermissionsResult");

        int requested = getArguments().getInt(KEY_REQUESTED);
        // Results for other request codes are ignored, and the fragment stays attached.
        if (requestCode != requested) {
            return;
        }

        // An empty grantResults, as when the request is cancelled, counts as denied. Only the
        // first entry is read, since one permission is asked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The request has been Accepted by the user.
            Log.i("PermissionGranter", PermissionGranter.PERMISSION_GRANTED);
            UnityPlayer.UnitySendMessage(PermissionGranter.UNITY_CALLBACK_GAMEOBJECT_NAME, PermissionGranter.UNITY_CALLBACK_METHOD_NAME, PermissionGranter.PERMISSION_GRANTED);
        } else {
            // The request has been Denied by the user.
            Log.i("PermissionGranter", PermissionGranter.PERMISSION_DENIED);
            UnityPlayer.UnitySendMessage(PermissionGranter.UNITY_CALLBACK_GAMEOBJECT_NAME, PermissionGranter.UNITY_CALLBACK_METHOD_NAME, PermissionGranter.PERMISSION_DENIED);
        }

        // Removing the fragment after answering stops it from requesting again on a later start.
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(this);
        ft.commit();
    }
}
