/*
 * Turns each wildcard into a regex and walks the start folder depth-first. It collects the
 * relative paths of files whose names match any of the patterns. setPatterns and a start folder
 * must be set before search, and each search clears the previous results. getResults returns the
 * results as an array.
 */
package filesearch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds the files under a start folder whose names match wildcard patterns (* any run of
 * characters, ? one character). Results are paths relative to the start folder.
 */
public class FileFinder
{
	private final List<Pattern> patterns = new ArrayList<>();
	private File startDir;
	private boolean recursive = true;
	private final List<String> results = new ArrayList<>();

	public void setPatterns(String[] wildcards)
	{
		patterns.clear();
		for (String wildcard : wildcards)
		{
			StringBuilder regex = new StringBuilder();
			for (char c : wildcard.toCharArray())
			{
				// Every other character is quoted, so the dot in *.txt matches only a dot.
				if (c == '*') regex.append(".*");
				else if (c == '?') regex.append('.');
				else regex.append(Pattern.quote(String.valueOf(c)));
			}
			patterns.add(Pattern.compile(regex.toString()));
		}
	}

	public void setStartPath(String path)
	{
		startDir = new File(path);
	}

	public void setStartDir(File dir)
	{
		startDir = dir;
	}

	public void setRecursive(boolean recursive)
	{
		this.recursive = recursive;
	}

	public void search()
	{
		results.clear();
		// The prefix starts empty, so files directly in the start folder have no leading path.
		search(startDir, "");
	}

	private void search(File dir, String prefix)
	{
		File[] files = dir.listFiles();
		// listFiles returns null for a path that is not a folder or cannot be read, and such a
		// folder is skipped.
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isDirectory())
			{
				if (recursive)
					search(file, prefix + file.getName() + File.separator);
			}
			else if (matches(file.getName()))
				results.add(prefix + file.getName());
		}
	}

	private boolean matches(String name)
	{
		for (Pattern pattern : patterns)
			if (pattern.matcher(name).matches())
				return true;
		return false;
	}

	public String[] getResults()
	{
		return results.toArray(new String[0]);
	}
}
