/*
 * Copies the content behind a Uri into the app's cache directory under the picked file's name, and
 * returns that file, or null on any failure. The name comes from the content resolver's display
 * name, or otherwise from the last segment of the Uri's path.
 */
package in.pelverix.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Copies picked content into the app's cache so it can be sent as a file part.
 */
public final class FileUtils {

    private FileUtils() {}

    public static File getFileFromUri(Context context, android.net.Uri uri) {
        try {
            File cacheDir = context.getCacheDir();
            // getName keeps only the last name component, so a display name such as "a/b.pdf" is
            // saved as b.pdf. An existing cache file of that name is overwritten.
            File file = new File(cacheDir, new File(getFileName(context, uri)).getName());
            // Names such as ".." would still resolve outside the cache folder; comparing canonical
            // paths rejects them with null.
            if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                return null;
            }
            try (java.io.InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getFileName(Context context, android.net.Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (android.database.Cursor cursor = context.getContentResolver().query(uri, null, null, null,
                    null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (index != -1) {
                        result = cursor.getString(index);
                    }
                }
            }
        }
        if (result == null) {
            // The last segment is used when the content resolver gives no display name or the
            // scheme is not content. For example, /storage/x/notes.pdf gives notes.pdf.
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }
}
