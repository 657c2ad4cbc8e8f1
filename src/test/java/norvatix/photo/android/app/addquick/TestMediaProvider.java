/*
 * Backs MediaStore image lookups in tests with one in-memory SQLite table, images, whose columns
 * carry MediaStore's names. A test calls addPhoto to write a JPEG on disk and a row whose _data
 * holds its path; query and delete read or remove rows, narrowed to one id when the uri names an
 * item; openFile finds a row's _data and opens that file read-only. insert and update throw, so
 * rows only ever come from addPhoto. The table exists only after onCreate, and it is empty again
 * for each new provider instance.
 */
package norvatix.photo.android.app.addquick;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's MediaStore for tests, under the authority "media": photos in an in-memory SQLite
 * table with MediaStore's column names, each a real JPEG file that openFile serves.
 */
public class TestMediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lives only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id INTEGER,"
                + " bucket_display_name TEXT, date_added INTEGER, mime_type TEXT, _data TEXT)");
        return true;
    }

    /** MediaStore's bucket id of a folder. */
    static int bucketId(File folder) {
        // The lowercased path means two spellings differing only in case, such as /sdcard/DCIM and
        // /SDCARD/dcim, get the same id.
        return folder.getAbsolutePath().toLowerCase().hashCode();
    }

    /** Writes a small JPEG into the folder and adds it as a photo; returns its id. */
    long addPhoto(File folder, int color, long dateAdded) throws IOException {
        // The file is named after dateAdded, so two photos with the same dateAdded in one folder
        // share one file and the second write replaces the first.
        File file = new File(folder, dateAdded + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.BUCKET_ID, bucketId(folder));
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // Because _id is INTEGER PRIMARY KEY, the row id insert returns is the photo's _id; it is
        // -1 if the insert fails.
        return db.insert("images", null, values);
    }

    /** An item uri (.../media/ID) narrows the selection to that photo. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() == 4) {
            // concatenateWhere ANDs the id clause with the caller's selection, or uses the id
            // clause alone when that selection is null.
            return DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The uri only adds the id clause; any other path of this authority reads the same table.
        return db.query("images", projection, where(uri, selection), selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // With no selection, a collection uri opens whichever row the query returns first.
        Cursor c = query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The mode argument is ignored: files are always opened read-only.
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            // The cursor is closed in every case, including when no row matched and
            // FileNotFoundException is thrown.
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports image/jpeg, matching the only mime type addPhoto writes.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("images", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
