package de.elvivio.context;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import de.elvivio.app.ActivityStarter;

public final class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * Runs onGranted at once when the permission is held; otherwise requests it through the
     * starter and runs onGranted or onDenied with the answer.
     */
    public static void ensurePermission(ActivityStarter starter, String permission, int requestCode, Runnable onGranted, Runnable onDenied) {
        if (ContextCompat.checkSelfPermission(starter.getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            onGranted.run();
            return;
        }
        starter.requestPermissionsWithCallback(new String[]{permission}, requestCode, grantResults ->
                (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? onGranted : onDenied).run());
    }

    /** Opens the system settings page of this app. */
    public static void startAppSettingsConfigActivity(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
