package norvatix.photo.android.app.addquick;

import android.widget.CompoundButton;

/**
 * This class contains methods to respond to consent checking change.
 */
class InfoCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    
    /**
     * The info activity for changing.
     */
    final AInfo info;

    /**
     * Create a listener.
     * @param ctx The info activity for changing.
     */
    InfoCheckChangeListener(AInfo ctx) {
        
        info = ctx;
    }
    
    /**
     * Set the consent using local property.
     * @param checkBox The check box to change.
     * @param isChecked Current check status.
     */
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {

        // Also runs when the box is checked from code, so setConsent is called then too.
        info.setConsent(isChecked);
    }
}
