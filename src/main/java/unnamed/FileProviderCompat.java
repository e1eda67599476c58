/*
 * Turns files into content URIs through androidx FileProvider for one fixed authority. getProvider
 * only pairs the context with the authority. FileProvider.getUriForFile throws
 * IllegalArgumentException when the file lies outside the paths configured for that authority.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Gives content:// URIs for files through the FileProvider that the manifest declares for an authority. */
public final class FileProviderCompat {
    private final Context context;
    private final String authority;

    private FileProviderCompat(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    public static FileProviderCompat getProvider(Context context, String authority) {
        return new FileProviderCompat(context, authority);
    }

    public Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
