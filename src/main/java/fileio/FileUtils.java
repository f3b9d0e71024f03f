package fileio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	/** Copies a file into a folder under its own name, replacing a file of that name. */
	public static void copyIntoDirectory(File file, File directory) throws IOException
	{
		Files.copy(file.toPath(), new File(directory, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
