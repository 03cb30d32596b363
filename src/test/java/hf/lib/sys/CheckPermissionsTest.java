/*
 * Tests CheckPermissions, which on construction checks three fixed permissions (external storage
 * write, external storage read and phone state). If all are granted, onAccept runs at once.
 * Otherwise only the missing ones are requested with PERMISSION_REQUEST_CODE, and the outcome
 * arrives through onRequestPermissionsResult. A denial shows a reminder dialog whose buttons both
 * end in onRefuse; the positive one also opens the app's settings page.
 */
package hf.lib.sys;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionsTest {
    /**
     * The permissions in the order the request is expected to list them.
     */
    private static final String[] DEFAULTS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    private final List<String> events = new ArrayList<>();
    /**
     * Callbacks are recorded as strings, so a sequence such as two refusals compares in one
     * assert.
     */
    private final CheckPermissions.IPermission listener = new CheckPermissions.IPermission() {
        @Override
        public void onAccept() {
            events.add("accept");
        }

        @Override
        public void onRefuse() {
            events.add("refuse");
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void grantedAcceptsAtOnce() {
        // Grants all three permissions through Robolectric's application shadow.
        shadowOf(activity.getApplication()).grantPermissions(DEFAULTS);
        new CheckPermissions(activity, listener);
        assertEquals("[accept]", events.toString());
        // Null means no runtime permission request was made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestsDeniedAndHandlesResult() {
        // With only phone state granted, the request must list exactly the two storage
        // permissions, in order.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CheckPermissions check = new CheckPermissions(activity, listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(CheckPermissions.PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{DEFAULTS[0], DEFAULTS[1]}, request.requestedPermissions);
        // Nothing is reported until a result arrives.
        assertTrue(events.isEmpty());

        // Empty result arrays produce neither accept nor refuse.
        check.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(events.isEmpty());
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // A request code of 2 is ignored even when everything is granted.
        check.onRequestPermissionsResult(2, request.requestedPermissions, granted);
        assertTrue(events.isEmpty());
        // Accept fires only for code 1 with every result granted.
        check.onRequestPermissionsResult(1, request.requestedPermissions, granted);
        assertEquals("[accept]", events.toString());
    }

    @Test
    public void deniedShowsReminder() {
        // Nothing is granted here, so construction requests all three permissions and waits.
        CheckPermissions check = new CheckPermissions(activity, listener);
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // One denied entry among granted ones is enough to show the reminder.
        check.onRequestPermissionsResult(1, DEFAULTS, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reminder", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the click handling queued on the main looper before checking events.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[refuse]", events.toString());

        // A second denial shows a new dialog.
        check.onRequestPermissionsResult(1, DEFAULTS, denied);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[refuse, refuse]", events.toString());
        // The positive button also refused, then started the app details settings screen for this
        // package through a package: URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }
}
