/*
 * Base fragment that checks the permissions a subclass returns from getRequiredPermissions once
 * its activity is created, asks for the missing ones, and reports through onPermissionsGranted or
 * onPermissionsDenied. A denial is not reported at once; it is stored in deniedPermission.
 * onResume reports the stored denial on every resume until a later request result or
 * clearDeniedPermission resets it. A missing fine-location permission with a rationale due shows
 * an explanation dialog before the system request.
 */
package com.taldavo.android.member.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionHelperFragment extends Fragment {

    private static final String TAG = PermissionHelperFragment.class.getName();

    /**
     * Request code that marks results belonging to this class; results with any other code go to
     * the superclass.
     */
    private static final int REQUEST_PERMISSIONS = 10;

    /**
     * The first permission the latest request left ungranted, or null when there is none.
     */
    private String deniedPermission;

    @Override
    public void onResume() {
        super.onResume();
        // Because this check runs on each resume, a subclass must call clearDeniedPermission to
        // stop repeated onPermissionsDenied calls.
        if (deniedPermission != null) {
            onPermissionsDenied(deniedPermission);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkPermissions();
    }

    /**
     * Example: with CAMERA and ACCESS_FINE_LOCATION both missing and a location rationale due,
     * both go into the list and the dialog appears. Its OK button requests both permissions. Its
     * negative button does nothing, so neither callback fires.
     */
    protected void checkPermissions() {
        String[] requiredPermissions = getRequiredPermissions();
        // A null or empty list means there is nothing to ask for, so onPermissionsGranted runs at
        // once.
        if (requiredPermissions != null && requiredPermissions.length != 0) {
            final List<String> permissionsDenied = new ArrayList<>(requiredPermissions.length);
            boolean showRationale = false;
            for (String permission : requiredPermissions) {
                if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsDenied.add(permission);
                    // Once set by a denied fine-location permission, this stays set, so the
                    // fine-location rationale dialog comes first.
                    showRationale = showRationale || (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                            shouldShowRequestPermissionRationale(permission));
                }
            }
            if (permissionsDenied.isEmpty()) {
                onPermissionsGranted();
            } else if (showRationale) {
                CustomAlertDialogBuilderParams settingsDialogBuilder = new CustomAlertDialogBuilderParams();
                settingsDialogBuilder.buildOneButtonDialog(R.string.location_permission_rationale, R.string.misc_ok, true);
                CustomAlertDialogFragment.CustomAlertDialogListener dialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                    @Override
                    public void onPositiveClick(int id) {
                        requestPermissions(permissionsDenied);
                    }

                    @Override
                    public void onNegativeClick(int id) {
                    }
                };
                CustomAlertDialogFragment.showDialog(this, "permission_rationale_dialog", settingsDialogBuilder, dialogListener);
            } else {
                requestPermissions(permissionsDenied);
            }
        } else {
            onPermissionsGranted();
        }
    }

    /**
     * The default of null means a subclass needs no permissions unless it overrides this method.
     */
    protected String[] getRequiredPermissions() {
        return null;
    }

    private void requestPermissions(final List<String> permissionsDenied) {
        // An empty list sends no request. The list is copied into an array of its own size for the
        // framework call.
        if (permissionsDenied != null && !permissionsDenied.isEmpty()) {
            String[] denied = new String[permissionsDenied.size()];
            requestPermissions(permissionsDenied.toArray(denied), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        LogUtil.d(TAG, "onRequestPermissionsResult");
        if (requestCode == REQUEST_PERMISSIONS) {
            // Cleared first so that an earlier denial is not reported again after this result.
            deniedPermission = null;
            // Example: permissions [CAMERA, ACCESS_FINE_LOCATION] with results [GRANTED, DENIED]
            // store ACCESS_FINE_LOCATION. Only the first denied permission is kept.
            if (grantResults != null && grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED && i < permissions.length) {
                        deniedPermission = permissions[i];
                        break;
                    }
                }
            } else if (permissions.length > 0) {
                deniedPermission = permissions[0];
            }
            // onPermissionsDenied is not called here; a denial waits in deniedPermission until
            // onResume reports it.
            if (deniedPermission == null) {
                LogUtil.d(TAG, "onRequestPermissionsResult - all granted");
                onPermissionsGranted();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected abstract void onPermissionsGranted();

    protected abstract void onPermissionsDenied(final String deniedPermission);

    protected void clearDeniedPermission() {
        deniedPermission = null;
    }

    protected String getDeniedPermission() {
        return deniedPermission;
    }

}
