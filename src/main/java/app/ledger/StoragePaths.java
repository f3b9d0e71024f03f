package app.ledger;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * File-system paths of folders picked through the system's folder picker.
 */
public class StoragePaths
{
	/**
	 * A tree URI of the external storage documents provider names its folder as "volume:relative/path";
	 * the primary volume is the external storage directory, any other one is mounted under /storage.
	 */
	public static String getPathFromTreeUri(Uri treeUri, Context context)
	{
		String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
		String relative = parts.length > 1 ? parts[1] : "";
		File volume = "primary".equalsIgnoreCase(parts[0])
				? Environment.getExternalStorageDirectory() : new File("/storage", parts[0]);
		return relative.isEmpty() ? volume.getPath() : new File(volume, relative).getPath();
	}
}
