package norvatix.photo.android.app.addquick;

import android.content.DialogInterface;

/**
 * Dialog click listener that does nothing.
 */
class InfoNoopClickListener implements DialogInterface.OnClickListener {

    /**
     * The info activity for changing.
     */
    final AInfo info;

    /**
     * Create a listener.
     * @param ctx The info activity for changing.
     */
    InfoNoopClickListener(AInfo ctx) {

        // Holds the activity only. The click below changes nothing on it.
        info = ctx;
    }
    
    /**
     * Do nothing.
     * @param dialog Dialog interface to do nothing on.
     * @param inner Inner click target to do nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int inner) {

        // Simply do nothing. 
    }
}
