package norvatix.photo.android.app.addquick;

import android.widget.SeekBar;

/**
 * This class changes paint transparency.
 */
class PaintAlphaSeekListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Activity to execute change task.
     */
    final AEdit edit;

    /**
     * Create a new change task listener with the context.
     * @param ctx Activity to execute change task.
     */
    PaintAlphaSeekListener(AEdit ctx) {

        edit = ctx;
    }

    /**
     * Apply the alpha to the view.
     * @param seekBar The actual bar to do the change on.
     * @param progress
     *            Target alpha progress.
     * @param fromUser
     *            TRUE, if the changing activity is initiated by users.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        
        // Progress that changes before the view exists is dropped, not stored. fromUser is
        // ignored, so changes made in code also apply.
        if (edit.graffitiView != null) {
            edit.graffitiView.setPaintAlpha(progress);
        }
    }

    /**
     * Do nothing.
     * @param seekBar The given seek bar.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    /**
     * Do nothing.
     * @param seekBar The given seek bar.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        
    }


}
