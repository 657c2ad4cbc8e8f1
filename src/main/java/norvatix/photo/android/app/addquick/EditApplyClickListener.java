package norvatix.photo.android.app.addquick;

import android.content.DialogInterface;

/**
 * Dialog click listener that applies the edit on the view.
 */
class EditApplyClickListener implements DialogInterface.OnClickListener {

    /**
     * Activity to execute click task.
     */
    final AEdit edit;

    /**
     * Create a new click listener with the context.
     * @param ctx Activity to execute click task.
     */
    EditApplyClickListener(AEdit ctx) {

        edit = ctx;
    }

    /**
     * Execute specific click task.
     * @param dialog The actual dialog on which we did click.
     * @param which The button that was clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        // Applying is skipped when there is no view. Every button of the dialog applies.
        if (edit.graffitiView != null) {
            edit.graffitiView.resetBlur();
        }
    }
}
