/*
 * Content provider that serves a single scratch file. insert takes the path of the given Uri,
 * replaces any file there with a new empty one and remembers it. openFile then returns a
 * read-write descriptor to that remembered file, whatever Uri is requested. getType maps .jpg and
 * .jpeg endings to image/jpeg, while query, update and delete throw. insert must therefore run
 * before openFile, and each insert replaces the file that openFile serves.
 */
package cyralix.ccsh;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class MyFileContentProvider extends ContentProvider
{
	/**
	 * getType matches these against the end of the whole Uri string; any other ending gets a null
	 * type.
	 */
	private static final HashMap<String, String> mimeTypes = new HashMap<>();

	public static Uri contentUri;
	private File tempFile;

	static 
	{
	      mimeTypes.put(".jpg", "image/jpeg");
	      mimeTypes.put(".jpeg", "image/jpeg");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		throw new RuntimeException("Operation not supported"); 
	}

	@Override
	public String getType(Uri uri) 
	{
		String uriString = uri.toString();

		for (String ending : mimeTypes.keySet()) 
		{
			if (uriString.endsWith(ending))
			return mimeTypes.get(ending);
		}

		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		tempFile = new File(uri.getPath());
		
		System.out.println("Image MyFileContentProvider: "+tempFile.getPath());
		
		System.out.println(values);
		// Any existing file is deleted first so the caller always starts from an empty file. If
		// creation fails, null is returned but tempFile still points at the missing path, so
		// openFile will throw.
		if(tempFile.exists())
			tempFile.delete();
		try {
			tempFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return Uri.fromFile(tempFile);
	}

	@Override
	public boolean onCreate() 
	{
		try
		{
			contentUri= Uri.parse("content://" + getContext().getPackageName() + "/");
			
			System.out.println("ContentProvider onCreate called for " + getContext().getPackageName());
			// notify listeners of the provider's URI
			getContext().getContentResolver().notifyChange(contentUri, null);
			return (true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return(false);
		}
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException 
	{
		// Only the remembered file is opened; the requested Uri is used just for the error
		// message.
		if (tempFile == null || !tempFile.exists()) 
		{
			throw new FileNotFoundException(uri.getPath());
        }
        return ParcelFileDescriptor
        .open(tempFile, ParcelFileDescriptor.MODE_READ_WRITE);
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		throw new RuntimeException("Operation not supported"); 
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new RuntimeException("Operation not supported"); 
	}

}
