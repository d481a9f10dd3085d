package app.weltanex;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Class LineReader reads text from file and parses it
 */
public final class LineReader
{
	/** The input stream */
	private InputStream stream;
	
	/** The decode key */
	private int decodeKey;

	/**
	 * Instantiates a new line reader
	 */
	LineReader () { stream = null; decodeKey = 1; }
	
	/**
	 * Open a new file for reading
	 * 
	 * @param fileName the file name
	 * 
	 * @return true, if input stream was opened
	 */
	public final boolean open (String fileName)
	{
		// Any stream left from an earlier open is released first, so a failed open leaves no
		// stream readable.
		close ();
		
		stream = openResource (fileName);
		
		if (stream == null) return false;
		
		// The key restarts at 1 with each file, because every file is decoded from its first byte.
		decodeKey = 1;
		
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
	public final void close ()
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
	 * Reads a line from the current input stream
	 * 
	 * @param index the line number - start from 0
	 * 
	 * @return the file line
	 */
	public final String readLine (int index)
	{
		String buffer = new String ();
		char ch, ks;
		int b = 0;
		
		try
		{
			// Each call keeps reading where the last one stopped, so index counts lines from the
			// current position, not from the file start.
			while ((b = stream.read ()) != -1)
			{
				ks = (char) b;
				// Each byte is XORed with a rolling key that runs 1 to 255 and wraps back to 1,
				// e.g. the 256th byte of a file uses key 1 again.
				ch = (char) (ks ^ decodeKey);
				
				if (decodeKey++ == 255) decodeKey = 1;
				
				// Carriage returns are dropped, so CRLF and LF files give the same lines.
				if (ch == '\r') continue;
				
				if (ch == '\n')
				{
					if (index == 0) break;
					
					buffer = "";
					index --;
				}
				else
					buffer += ch;
			}
		}
		catch (IOException ioe)
		{
			System.out.println ("Exception: ioe (read line data)");
			System.out.println (ioe.getMessage ());
		}
		
		// A last line with no newline after it is returned as null, not as text.
		if (b == -1) return null;
		
		return buffer; 
	}
	
	//--------------------------------------------------------------------------
	//---------------------------UTILITY-FUNCTIONS------------------------------
	//--------------------------------------------------------------------------
	
	/**
	 * Returns a new array of tockens
	 * 
	 * @param str String to split
	 * @param div divider for the string 
	 * 
	 * @return array of tockens String[]
	 */
	public static String[] split (String str, char div)
	{
		int pos = 0, index = 0;
		// Holds the start of each token, so more than 99 dividers overflow the array.
		int[] bkt = new int[100];
		
		// The search starts at pos+1, so a divider at index 0 is not taken as a split point.
		while ((pos = str.indexOf (div, pos+1) ) != -1)
			bkt[++index] = pos + 1;

		String[] tockens = new String[index + 1];
		
		for (index = 0; index < tockens.length - 1; index++)
			tockens[index] = str.substring (bkt[index], bkt[index + 1] - 1);
		
		tockens[index] = str.substring (bkt[index]);
		
		return tockens;
	}
	
	/**
	 * Converts String to integer
	 * 
	 * @param str convert string to integer
	 * 
	 * @return parsed int
	 */
	public static int toInt (String str)
	{
		int exit = 0;

		try
		{
			exit = Integer.parseInt (str);		
			// Negative values are clamped to 0, the same as text that does not parse.
			if (exit < 0) exit = 0;
		}
		catch (NumberFormatException nfe)
		{
			exit = 0;
			
			System.out.println ("Exception: nfe (parse str int)");
			System.out.println (nfe.getMessage ());
		}
		
		return exit;
	}
}
