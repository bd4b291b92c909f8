/*
 * Robolectric tests that call PermissionGranter.grantPermission against an Activity stored in
 * UnityPlayer.currentActivity, then run the main looper so any queued work finishes. Replies are
 * read back from the log lines the UnityPlayer stub writes under the tag Unity. A held permission,
 * an SDK below 23 or an unknown enum must reply without starting a request. Otherwise a fragment
 * starts the system request with code 0, forwards the answer as GRANTED or DENIED, and then
 * detaches. The helpers chain as grant, then askedFor, then answer.
 */
package net.melvivan.google.plugins.PermissionGranter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest {
    /**
     * The exact text the stub logs for gameObject Permission_Listener, method
     * permissionRequestCallbackInternal and the given message, so tests compare whole strings.
     */
    private static final String GRANTED = "Permission_Listener.permissionRequestCallbackInternal(PERMISSION_GRANTED)";
    private static final String DENIED = "Permission_Listener.permissionRequestCallbackInternal(PERMISSION_DENIED)";

    private Activity activity;

    @Before
    public void startActivity() {
        // setup() takes the activity through create, start and resume, so the plug-in's fragment
        // can attach to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in reaches the activity only through this static field, so every test sets it
        // first.
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void heldPermissionIsGrantedWithoutAsking() {
        // Marks the permission as held in the shadow application, so the plug-in's check finds it
        // already granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grant(0);
        assertRepliedWithoutAsking(GRANTED);
    }

    @Test
    public void fragmentAsksAndForwardsAllowThenRemovesItself() {
        IntentForResult request = askedFor(0);
        // Request code 0 is the one the fragment accepts; the code-7 test shows other codes are
        // ignored.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        answer(request, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(GRANTED), replies());
        // The fragment removed itself once it had forwarded the answer.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void denyOrEmptyResultIsForwardedAsDenied() {
        // Each askedFor starts a new request, because the previous fragment has already detached;
        // replies come back in the order they were logged.
        answer(askedFor(0), new int[]{PackageManager.PERMISSION_DENIED});
        // An empty result array counts as denied, not granted.
        answer(askedFor(0), new int[0]);
        assertEquals(List.of(DENIED, DENIED), replies());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void resultForAnotherRequestCodeGetsNoReplyAndFragmentStays() {
        askedFor(0);
        Fragment fragment = activity.getFragmentManager().getFragments().get(0);
        // Calls the callback directly with code 7, which is not the 0 the fragment asked with,
        // skipping the system request path.
        fragment.onRequestPermissionsResult(7, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs anything posted on the main looper, so a late reply would still be caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(replies().isEmpty());
        assertEquals(List.of(fragment), activity.getFragmentManager().getFragments());
    }

    @Test
    public void unknownEnumIsDeniedWithoutAsking() {
        // Only 0 maps to a permission, so 3 takes the unknown-enum path.
        grant(3);
        assertRepliedWithoutAsking(DENIED);
    }

    @Test
    public void belowApi23IsGrantedWithoutAsking() {
        int sdk = Build.VERSION.SDK_INT;
        // Fakes an API 22 device; the finally restores the real value even if grant throws, so
        // later tests see the true SDK.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            grant(0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertRepliedWithoutAsking(GRANTED);
    }

    @Test
    public void onlyZeroMapsToAPermission() throws Exception {
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionGranter.getPermissionStringFromEnumInt(0));
        // 1 stands for any enum other than 0, which makes the lookup throw.
        assertThrows(Exception.class, () -> PermissionGranter.getPermissionStringFromEnumInt(1));
    }

    private void grant(int permissionEnum) {
        PermissionGranter.grantPermission(permissionEnum);
        // Without idling, work queued on the main looper would not have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentForResult askedFor(int permissionEnum) {
        grant(permissionEnum);
        // Removes the started request from the shadow's queue, so a second call returns the next
        // request or null.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        return request;
    }

    private void answer(IntentForResult request, int[] results) {
        // Builds the Intent the system would return: the requested names echoed back with the
        // results the caller chose.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Robolectric matches this to the started request and routes it back to the fragment's
        // permission result callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRepliedWithoutAsking(String reply) {
        assertEquals(List.of(reply), replies());
        // Null means the plug-in never started a permission request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    /**
     * Replies are the messages logged under the tag Unity, in the order they were sent.
     */
    private static List<String> replies() {
        List<String> replies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            replies.add(item.msg);
        }
        return replies;
    }
}
