/*
 * Routes a click by the kind given at construction. Kind 0 opens the now-playing screen on the
 * host. Any other kind asks for storage access through the host.
 */
package me.quavorix.andtunes;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {

    public final int kind;
    public final BaseActivity host;

    public ActivityClickListener(BaseActivity baseActivity, int kind) {
        this.kind = kind;
        host = baseActivity;
    }

    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                host.openNowPlaying();
                break;
            default:
                // Asks for storage access: the all-files settings page on API 30+, else the runtime permission.
                if (Build.VERSION.SDK_INT >= 30) {
                    host.startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                            Uri.parse("package:" + host.getPackageName())));
                } else {
                    // Request code 2 is handed back to the activity's onRequestPermissionsResult
                    // with the user's answer.
                    host.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                }
                break;
        }
    }
}
