/*
 * A single manual test driven by system properties, which runs one full request and prints each
 * stage. It calls grantPermission and idles the looper. If a request was started, it answers it
 * and idles again. It then prints the replies logged under Unity and whether the fragment is still
 * attached.
 */
package net.melvivan.google.plugins.PermissionGranter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part under Robolectric: sets the game's activity, calls the plug-in as Unity's C#
 * does, answers the system's permission request as the user would and prints what Unity got.
 * Run it with: mvn -q test -Dtest=UnityHostExample -Dpermission=0 -Danswer=grant|deny -Dheld=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // A value that is not an integer makes parseInt throw; a missing property means 0.
        int permission = Integer.parseInt(System.getProperty("permission", "0"));
        // Any value other than exactly deny, typos included, counts as allow.
        boolean allow = !"deny".equals(System.getProperty("answer", "grant"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Boolean.getBoolean is true only when the property equals true, ignoring case; an absent
        // property leaves the permission unheld.
        if (Boolean.getBoolean("held")) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        PermissionGranter.grantPermission(permission);
        shadowOf(Looper.getMainLooper()).idle();

        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Null when the plug-in replied without asking, as it does for a held permission or an
        // unknown enum.
        if (request == null) {
            System.out.println("system asked: nothing");
        } else {
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println("system asked: " + String.join(",", names) + " (request code " + request.requestCode
                    + "), user answers " + (allow ? "allow" : "deny"));
            int answer = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // One answer per name; a single entry fits because only one permission is asked for.
            Intent data = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer});
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
            shadowOf(Looper.getMainLooper()).idle();
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage: " + item.msg);
        }
        // True means the fragment is still waiting for an answer it did not get.
        System.out.println("fragment attached: " + !activity.getFragmentManager().getFragments().isEmpty());
    }
}
