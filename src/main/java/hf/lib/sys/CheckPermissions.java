/*
 * Requests Android runtime permissions for an activity and reports the outcome through an
 * IPermission callback. The constructor at once finds which of the given permissions still need
 * asking. If none do, it calls onAccept; otherwise it starts a system request under the stored
 * request code. The activity must then pass its own onRequestPermissionsResult arguments to the
 * method of the same name here. A denied result shows a non-cancellable dialog whose two buttons
 * both end in onRefuse, the Settings button first opening the app's details page.
 */
package hf.lib.sys;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import hf.lib.data.Empty;
import hf.lib.data.Logger;

import java.util.ArrayList;
import java.util.List;

public class CheckPermissions {
	private Activity at;

	/**
	 * 请求权限的code
	 */
	public static final int PERMISSION_REQUEST_CODE = 1;

	private int requestCode;
	private IPermission iReq;

	public CheckPermissions(Activity at, IPermission iReq) {
		// The default set asks for external storage read and write plus phone state, under
		// PERMISSION_REQUEST_CODE.
		this(
				at,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.READ_PHONE_STATE },
				PERMISSION_REQUEST_CODE,
				iReq);
	}

	public CheckPermissions(Activity at, String[] sArrPermissions,
			int requestCode, IPermission iReq) {
		this.at = at;
		this.iReq = iReq;
		this.requestCode = requestCode;
		// Runs during construction, so onAccept can fire before the constructor returns and before
		// the caller holds a reference to this object.
		checkPermissions(sArrPermissions);
	}

	/**
	 * 检查是否具有所有的给定的权限
	 */
	public boolean haveAllPermission(String[] sArrPermissions) {
		// True when no permission needs requesting, judged by the same rule checkPermissions uses.
		return Empty.isEmpty(findDeniedPermissions(sArrPermissions));
	}

	// 系统权限管理页面的参数
	private static final String PACKAGE_URL_SCHEME = "package:";

	/**
	 * 处理权限请求的结果
	 */
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Results for other request codes are ignored, so several instances can share one activity
		// only if each uses a distinct code.
		if (this.requestCode != requestCode)
			return;
		if (!verifyPermissions(grantResults)) {
			showMissingPermissionDialog();
		} else {
			onHaveAllPermission();
		}
	}

	/**
	 * 拿到所需要的所有权限
	 */
	private void onHaveAllPermission() {
		if (iReq != null)
			iReq.onAccept();
	}

	/**
	 * Checks all the incoming permissions
	 */
	private void checkPermissions(String[] sArrPermissions) {
		List<String> lt = findDeniedPermissions(sArrPermissions);
		if (!Empty.isEmpty(lt)) {
			// Requests permissions that have not been authorized
			ActivityCompat.requestPermissions(at, lt.toArray(new String[lt.size()]), requestCode);
		} else {
			onHaveAllPermission();
		}
	}

	/**
	 * Get the permissions that are not authorized
	 * 
	 * @return Permissions that have not been authorized
	 */
	private List<String> findDeniedPermissions(String[] sArrPermissions) {
		if (!Empty.isEmpty(sArrPermissions)) {
			List<String> lt = new ArrayList<String>(sArrPermissions.length);
			for (String s : sArrPermissions) {
				// A permission counts as denied when it is not granted, or when it is granted yet
				// the system still advises showing a rationale; either way it is requested again.
				if (ContextCompat.checkSelfPermission(at, s) != PackageManager.PERMISSION_GRANTED) {
					lt.add(s);
				} else if (ActivityCompat.shouldShowRequestPermissionRationale(at, s)) {
					// The user has rejected before, a prompt to grant
					lt.add(s);
				}
			}
			return lt;
		}
		// Null rather than an empty list; callers test the result only through Empty.isEmpty.
		return null;
	}

	/**
	 * Checks whether every request result is granted
	 */
	private boolean verifyPermissions(int[] grantResults) {
		// An empty result array means the request was cancelled, so nothing is granted.
		if (!Empty.isEmpty(grantResults)) {
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		// Reached when every entry equals PERMISSION_GRANTED or the array is empty. For example,
		// {GRANTED, DENIED} returns false inside the loop, and {} yields false here.
		return !Empty.isEmpty(grantResults);
	}

	/**
	 * Shows the explanation missing permissions
	 */
	private void showMissingPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(at, android.R.style.Theme_Material_Light_Dialog_Alert);
		builder.setTitle("Reminder");
		builder.setMessage("The current application lacks the necessary permissions.\n\nPlease click\"Settings\"-\"Permissions\"-Obtain the required permissions.");

		// Quit: report the refusal
		builder.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (iReq != null)
					iReq.onRefuse();
			}
		});

		// Open to the setting page of the application
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The settings page opens in a new task, and the caller is still told of refusal
				// because the outcome on that page is not observed here.
				startAppSettings();
				if (iReq != null)
					iReq.onRefuse();
			}
		});

		// Back or an outside tap cannot dismiss the dialog, so the user must choose Quit or
		// Settings.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Launches the application's controls the Settings page
	 */
	public void startAppSettings() {
		// A failure to launch the settings page is logged rather than thrown to the caller.
		try {
			Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			i.setData(Uri.parse(PACKAGE_URL_SCHEME + at.getPackageName()));
			at.startActivity(i);

		} catch (Exception e) {
			Logger.e("startAppSettings " + e.toString());
		}
	}

	/**
	 * onAccept fires once all requested permissions are held; onRefuse fires from either button of
	 * the missing-permission dialog.
	 */
	public interface IPermission {
		void onAccept();

		void onRefuse();
	}
}
