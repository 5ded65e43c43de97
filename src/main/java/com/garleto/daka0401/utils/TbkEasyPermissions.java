package com.garleto.daka0401.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.Arrays;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.helper.PermissionHelper;

/**
 * EasyPermissions with the app's own rationale: CustomPermissionsDialog comes before the system
 * prompt. The host (an EasyPermissions.PermissionCallbacks) hears the outcome as usual: at once
 * when already granted, as denied when the user declines the rationale.
 */
public class TbkEasyPermissions {

    public static void requestPermissions(final Activity host, String rationale, final int requestCode,
                                          final String... perms) {
        if (EasyPermissions.hasPermissions(host, perms)) {
            report(host, requestCode, perms, PackageManager.PERMISSION_GRANTED);
            return;
        }
        CustomPermissionsDialog.Builder builder = new CustomPermissionsDialog.Builder(host);
        builder.setTitle("权限申请").setMessage(rationale);
        builder.setNegativeButton("开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // This dialog was the rationale, so the system prompt is asked for directly.
                PermissionHelper.newInstance(host).directRequestPermissions(requestCode, perms);
            }
        });
        builder.setPositiveButton("暂不开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        CustomDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                report(host, requestCode, perms, PackageManager.PERMISSION_DENIED);
            }
        });
        dialog.show();
    }

    /** Hands the host the same result the system would, through EasyPermissions. */
    private static void report(Activity host, int requestCode, String[] perms, int result) {
        int[] results = new int[perms.length];
        Arrays.fill(results, result);
        EasyPermissions.onRequestPermissionsResult(requestCode, perms, results, host);
    }
}
