package documents;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * A folder that the user picked through the system's folder picker, and the documents in it.
 */
public class StorageDocument
{
	private final DocumentFile file;

	private StorageDocument(DocumentFile file)
	{
		this.file = file;
	}

	private static StorageDocument of(DocumentFile file)
	{
		return file == null ? null : new StorageDocument(file);
	}

	public static StorageDocument fromTreeUri(Context context, Uri treeUri)
	{
		return of(DocumentFile.fromTreeUri(context, treeUri));
	}

	public StorageDocument[] listFiles()
	{
		DocumentFile[] files = file.listFiles();
		StorageDocument[] documents = new StorageDocument[files.length];
		for (int i = 0; i < files.length; i++)
			documents[i] = new StorageDocument(files[i]);
		return documents;
	}

	public StorageDocument createFile(String mimeType, String displayName)
	{
		return of(file.createFile(mimeType, displayName));
	}

	public String getName()
	{
		return file.getName();
	}

	public long getLength()
	{
		return file.length();
	}

	public Uri getUri()
	{
		return file.getUri();
	}

	public boolean isFile()
	{
		return file.isFile();
	}
}
