/*
 * Dialog button handler for ASave that turns off further rating prompts and then calls openMarket.
 */
package norvatix.photo.android.app.addquick;

import android.content.DialogInterface;

class SaveDialogClickListener implements DialogInterface.OnClickListener {

  final ASave save;

  SaveDialogClickListener(ASave s) {
    save = s;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    save.setAskRatings(false);
    save.openMarket();
  }
}
