package norvatix.photo.android.app.addquick;

import android.content.DialogInterface;

/**
 * Dialog click listener that confirms the crop.
 */
class CropConfirmClickListener implements DialogInterface.OnClickListener {

    /**
     * Activity to execute click task.
     */
    final ACrop crop;

    /**
     * Create a new click listener with the context.
     * @param ctx Activity to execute click task.
     */
    CropConfirmClickListener(ACrop ctx) {

        // Holds the activity for as long as the dialog keeps this listener.
        crop = ctx;
    }

    /**
     * Execute the click task.
     * @param dialog The actual dialog on which we did click.
     * @param which The button that was clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        // Every button confirms the crop. The value of which is not checked.
        crop.confirmCrop();
    }
}
