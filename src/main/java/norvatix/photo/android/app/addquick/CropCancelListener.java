package norvatix.photo.android.app.addquick;

import android.content.DialogInterface;

/**
 * Dialog cancel listener that leaves the crop screen.
 */
class CropCancelListener implements DialogInterface.OnCancelListener {

    /**
     * Activity to execute cancellation task.
     */
    final ACrop crop;

    /**
     * Create a new cancel task listener with the context.
     * @param ctx Activity to execute cancellation task.
     */
    CropCancelListener(ACrop ctx) {

        // Holds the activity for as long as the dialog keeps this listener.
        crop = ctx;
    }

    /**
     * Execute the cancellation task.
     * @param dialog The actual dialog to cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        
        // Cancelling the dialog has the same effect as the exit button.
        crop.exitCrop();
    }
}
