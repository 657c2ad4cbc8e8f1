/*
 * Positive-button handler for ATop's permission-denied dialog that opens the app's system settings
 * page through openAppSettings.
 */
package norvatix.photo.android.app.addquick;

import android.content.DialogInterface;

class SettingsClickListener implements DialogInterface.OnClickListener {

    final ATop top;

    SettingsClickListener(ATop top) {
        this.top = top;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        top.openAppSettings();
    }
}
