/*
 * Shows a location-permission dialog whose positive button opens the app's system settings, and
 * keeps a flag so one instance shows at most one dialog at a time.
 */
package de.melterel.android.app.map;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import de.elvivio.context.PermissionHelper;
import de.melterel.android.R;

public class PermissionRationaleController {

	private final Context context;
	private final Fragment fragment;

	/**
	 * True while this instance's dialog is on screen; cleared by the dismiss listener.
	 */
	private boolean isRationaleVisible;

	public PermissionRationaleController(Fragment fragment) {
		this.context = fragment.getContext();
		this.fragment = fragment;
	}

	public void showPermissionRationale(boolean force) {
		// Shown only when no dialog is open and either force is set or the system would not show
		// its own rationale; e.g. force false while the system rationale applies shows nothing.
		boolean showRationale = !isRationaleVisible && (force || !fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));

		if (showRationale) {
			isRationaleVisible = true;

			new AlertDialog.Builder(context)
			                .setTitle(context.getString(R.string.permission_location_title))
			                .setMessage(context.getString(R.string.permission_location_message))
			                .setPositiveButton(context.getString(R.string.permission_location_button), new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialogInterface, int i) {
					                PermissionHelper.startAppSettingsConfigActivity(context);
					                dialogInterface.dismiss();
				                }
			                })
			                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialogInterface, int i) {
					                // Cancel also dismisses, so the dismiss listener resets the
					                // flag for both buttons.
					                dialogInterface.cancel();
				                }
			                })
			                .setOnDismissListener(new DialogInterface.OnDismissListener() {
				                @Override
				                public void onDismiss(DialogInterface dialogInterface) {
					                isRationaleVisible = false;
				                }
			                })
			                .create().show();
		}
	}
}
