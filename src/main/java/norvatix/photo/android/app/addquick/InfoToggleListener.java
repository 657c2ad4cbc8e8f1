package norvatix.photo.android.app.addquick;

import android.widget.CompoundButton;

import norvatix.photo.android.app.addquick.EditModeHolder;

/**
 * This class contains methods to respond to switching responses.
 */
class InfoToggleListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * The info activity for changing.
     */
    final AInfo info;

    /**
     * Create a listener.
     * @param ctx The info activity for changing.
     */
    InfoToggleListener(AInfo ctx) {

        info = ctx;
    }
    
    /**
     * Switch the thumbnail quality and start the background task.
     * @param toggleButton The toggle button to switch.
     * @param isChecked Current check status.
     */
    @Override
    public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
        
        // The loading state is shown before the background task starts.
        info.setLoading(true);
        
        // Turning on means low quality.
        EditModeHolder.setMode(isChecked ? 3 : 1);
        // The stored setting is the inverse of the checked state.
        AppUtils.setHqThumbnail(info.getApplicationContext(), !isChecked);
        
        // A new task object is created on every toggle.
        info.settingTask = info.new SettingTask();
        info.settingTask.execute(0);
        
        // Set on every toggle, whichever way it goes.
        info.infoChanged = true;
    }
}
