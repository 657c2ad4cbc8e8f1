package norvatix.photo.android.app.addquick;

import android.content.DialogInterface;

/**
 * Dialog click listener that calls openTopScreen on the edit activity.
 */
class EditSaveClickListener implements DialogInterface.OnClickListener {

    /**
     * Activity to execute click task.
     */
    final AEdit edit;

    /**
     * Create a new click listener with the context.
     * @param ctx Activity to execute click task.
     */
    EditSaveClickListener(AEdit ctx) {

        edit = ctx;
    }

    /**
     * Execute specific click task.
     * @param dialog The actual dialog on which we did click.
     * @param which The button that was clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        // Every button of the dialog leads to openTopScreen. The value of which is not checked.
        edit.openTopScreen();
    }
}
