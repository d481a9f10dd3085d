package app.weltanex;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Class LanguageLoader loads the string from the language files
 */
public final class LanguageLoader
{
	/** The files input stream */
	private InputStream stream;
	
	/** The strings table */
	private static String[] strings;
	
	/** The string decode key */
	private int decodeKey;

	/**
	 * Instantiates a new language loader
	 */
	public LanguageLoader () { stream = null; decodeKey = 1; }
	
	/**
	 * Load the menu strings
	 * 
	 * @param english the language type
	 * 
	 * @return true, if strings where loaded
	 */
	public final boolean load (boolean english)
	{
		// A stream from an earlier load is closed before the other language file is opened.
		close ();
		
		if (!english)
			stream = openResource ("/lng/rom.lng");
		else
			stream = openResource ("/lng/eng.lng");
		
		if (stream == null) return false;
		
		// The key is not reset to 1 here, so a second load carries on the key from the first file.
		readStrings ();
		close ();
		
		return true;
	}
	/**
	 * Opens the resource
	 * 
	 * @param fileName the file name
	 * 
	 * @return the input stream
	 */
	private InputStream openResource (String fileName)
	{
		return getClass ().getResourceAsStream (fileName);
	}
	
	/**
	 * Close the stream
	 */
	private void close ()
	{	
		try
		{
			if (stream != null) stream.close ();
		}
		catch (IOException ioe)
		{
			System.out.println ("Exception: ioe (close stream menu)");
			System.out.println (ioe.getMessage ());
		}
	}
	
	/**
	 * Read the strings from the stream
	 */
	private void readStrings ()
	{
		// The first line gives the entry count; a line that is not a number makes parseInt throw.
		int size = Integer.parseInt (readLine ());
		strings = new String[size];
		
		for (int i = 0; i < size; i ++)
		{
			strings[i] =  readLine ();
		}
	}
	
	/**
	 * Read a single line
	 * 
	 * @return the read line
	 */
	private String readLine ()
	{
		String buffer = new String ();
		char ch, ks;
		int b = 0;
		
		try
		{
			while ((b = stream.read ()) != -1)
			{
				ks = (char) b;
				ch = (char) (ks ^ decodeKey);
				
				// Same rolling XOR as in LineReader: the key runs 1 to 255, then wraps back to 1.
				if (decodeKey++ == 255) decodeKey = 1;
				
				if (ch == '\r') continue;
				
				if (ch != '\n') buffer += ch;
				else break;
			}
		}
		catch (IOException ioe)
		{
			System.out.println ("Exception: ioe (read line menu)");
			System.out.println (ioe.getMessage ());
		}
		
		// Only text after the first comma is kept, so "3,Start" becomes "Start"; a line without a
		// comma stays whole because indexOf gives -1.
		if (buffer.compareTo ("") != 0) buffer = buffer.substring (buffer.indexOf (',') + 1);
		
		return buffer;
	}
	
	/**
	 * Get the string by given index
	 * 
	 * @param index the string index
	 * 
	 * @return the string
	 */
	public static String getString (int index) { return strings[index]; }
}
