package norvatix.photo.android.app.addquick;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog click listener that opens the top screen and closes the edit
 * activity.
 */
class EditToHomeClickListener implements DialogInterface.OnClickListener {

    /**
     * Activity to execute click task.
     */
    final AEdit edit;

    /**
     * Create a new click listener with the context.
     * @param ctx Activity to execute click task.
     */
    EditToHomeClickListener(AEdit ctx) {

        edit = ctx;
    }

    /**
     * Execute specific click task.
     * @param dialog The actual dialog on which we did click.
     * @param which The button that was clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        // The top screen is started before the edit activity finishes, so going back does not
        // return to editing.
        Intent intent = new Intent(edit.getBaseContext(), ATop.class);
        edit.startActivity(intent);
        edit.finish();
    }
}
