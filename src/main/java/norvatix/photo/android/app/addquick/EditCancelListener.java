package norvatix.photo.android.app.addquick;

import android.content.DialogInterface;

/**
 * Dialog cancel listener that calls pickImage on the edit activity.
 */
class EditCancelListener implements DialogInterface.OnCancelListener {

    /**
     * Activity to execute click task.
     */
    final AEdit edit;

    /**
     * Create a new cancel listener with the context.
     * @param ctx Activity to execute cancellation command.
     */
    EditCancelListener(AEdit ctx) {

        edit = ctx;
    }

    /**
     * Execute cancellation task.
     * @param dialog The dialog to cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        // Cancelling the dialog has the same effect as its discard button.
        edit.pickImage();

    }
}
