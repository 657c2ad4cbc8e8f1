/*
 * Tests ASave, the share screen, both on its own and as the result target of AEdit. open builds
 * ASave from an intent that carries the image URI and the rating flag. install registers share
 * targets with the shadow package manager so the per-app buttons have an activity to send to. The
 * top and back tests perform a real save in AEdit through EditorFixture and reuse the intent AEdit
 * started ASave with. They then feed ASave's result code back to AEdit to see whether the editor
 * moves on to ATop or stays. The @After step drops the FileProvider roots that EditorFixture
 * cached.
 */
package norvatix.photo.android.app.addquick;

import static norvatix.photo.android.app.addquick.EditorFixture.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The share screen that AEdit opens after a save. */
@RunWith(RobolectricTestRunner.class)
public class ASaveTest {

    /**
     * A fixed content URI for the image. The share tests only check that this same URI comes back
     * as EXTRA_STREAM, so no file needs to exist behind it.
     */
    private static final String URI = "content://photo.norvatix.addquick.provider/saved/AddQuickPhoto_1.jpg";

    private static ASave open(Intent intent) {
        ASave save = Robolectric.buildActivity(ASave.class, intent).setup().get();
        EditorFixture.idle();
        return save;
    }

    private static ASave open(boolean askRating) {
        // The second extra decides whether ASave asks for a rating; only the rating test passes
        // true.
        return open(new Intent(app(), ASave.class).putExtra("SEND_IMAGE_URI", URI).putExtra("SEND_AKE_RATING", askRating));
    }

    private static void install(String packageName, String activity) throws Exception {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName name = new ComponentName(packageName, activity);
        pm.addActivityIfNotPresent(name);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/*");
        pm.addIntentFilterForActivity(name, send);
    }

    /** Saves in the editor and returns the intent it opened ASave with. */
    private static Intent saveIn(AEdit edit) {
        // The save click is followed by idling because the save work finishes through the main
        // looper before ASave is started.
        edit.findViewById(R.id.m_img_save).performClick();
        EditorFixture.idle();
        Intent toSave = shadowOf(edit).getNextStartedActivityForResult().intent;
        // Clearing the list means later getNextStartedActivity calls on the editor see only what
        // happens after the result comes back.
        shadowOf(edit).clearNextStartedActivities();
        return toSave;
    }

    @After
    public void forgetFileProviderRoots() {
        EditorFixture.forgetFileProviderRoots();
    }

    @Test
    public void shareButtons_sendTheImageToTheInstalledAppTheyName() throws Exception {
        // Each row pairs a package with the activity ASave should target, in the same order as the
        // buttons array, so index i links a button to its app.
        String[][] apps = {
                {"com.twitter.android", "com.twitter.composer.ComposerActivity"},
                {"com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler"},
                {"jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity"},
                {"com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity"}};
        int[] buttons = {R.id.save_twitter, R.id.save_face, R.id.save_line, R.id.save_insta};
        for (String[] a : apps) install(a[0], a[1]);
        ASave save = open(false);

        // Each click queues one started intent, and getNextStartedActivity takes that one off
        // before the next click.
        for (int i = 0; i < buttons.length; i++) {
            save.findViewById(buttons[i]).performClick();

            Intent sent = shadowOf(save).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(new ComponentName(apps[i][0], apps[i][1]), sent.getComponent());
            assertEquals(Uri.parse(URI), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void shareButton_withItsAppMissing_saysToInstallIt() throws Exception {
        // Only the Facebook entry is installed, so the Twitter button finds no handler. ASave then
        // shows the install toast instead of starting anything.
        install("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        ASave save = open(false);

        save.findViewById(R.id.save_twitter).performClick();

        assertNull(shadowOf(save).getNextStartedActivity());
        assertEquals(app().getString(R.string.instorllapp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void more_opensAChooserForTheImage() {
        ASave save = open(false);

        save.findViewById(R.id.save_more).performClick();

        Intent chooser = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent as EXTRA_INTENT, so the URI is checked on that
        // inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(URI), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void topButtons_returnOk_andTheEditorThenOpensATop() {
        EditorFixture.storePicture();
        AEdit edit = EditorFixture.openEditor();
        Intent toSave = saveIn(edit);

        // Each top button is tried on a fresh ASave built from the same intent, and each must
        // finish with RESULT_OK.
        for (int top : new int[]{R.id.saved_top_t, R.id.save_to_top}) {
            ASave save = open(toSave);
            save.findViewById(top).performClick();
            assertTrue(save.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        }
        // Delivering RESULT_OK for the editor's ASave request makes AEdit finish and start ATop.
        shadowOf(edit).receiveResult(toSave, Activity.RESULT_OK, new Intent());

        assertTrue(edit.isFinishing());
        assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backButtons_returnToTheEditor() {
        EditorFixture.storePicture();
        AEdit edit = EditorFixture.openEditor();
        Intent toSave = saveIn(edit);

        for (int back : new int[]{R.id.save_back, R.id.saved_back_t}) {
            ASave save = open(toSave);
            save.findViewById(back).performClick();
            assertTrue(save.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(save).getResultCode());
        }
        // A cancel result with null data leaves AEdit open and starts nothing.
        shadowOf(edit).receiveResult(toSave, Activity.RESULT_CANCELED, null);

        assertFalse(edit.isFinishing());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void ratingDialog_neverButtonStopsTheQuestion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        String key = app().getString(R.string.set_ask_ratings);
        // commit writes the setting synchronously, so it is in place before ASave reads it on
        // open.
        prefs.edit().putBoolean(key, true).commit();
        open(true);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        EditorFixture.idle();

        // The default of true means this passes only if the never button stored an explicit false.
        assertFalse(prefs.getBoolean(key, true));
    }
}
