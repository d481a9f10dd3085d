package app.weltanex;

/**
 * The Class Station represents a train station
 */
public final class Station
{
	/** The station name */
	private String name;
	
	/** The station number in the file */
	private int number;
	
	/** The station position on the canvas */
	private int posX, posY;
	
	/** The distances from all the other stations */
	private static int[][] distances = new int[452][452];
	
	/**
	 * Instantiates a new station
	 * 
	 * @param line the line representing the data
	 */
	Station (String line)
	{
		// Fields are number, name, x, y, then any number of "station:distance" pairs.
		String[] data = LineReader.split (line, ',');
		
		// Lines with fewer than four fields get placeholder values, and their distances are not
		// parsed.
		if (data == null || data.length < 4)
		{
			name = "???";
			number = posX = posY = -1;
			return;
		}
		
		name = data[1];
		number = LineReader.toInt (data[0]);
		posX = LineReader.toInt (data[2]);
		posY = LineReader.toInt (data[3]);
		
		//---------------------------------------
		//parse the distance data
		
		if (data.length > 4)
		{
			for (int i = 4, d = 0, s = 0; i < data.length; i++)
			{
				String[] tockens = LineReader.split (data[i], ':');
				// Pairs that do not split into exactly two parts are skipped.
				if (tockens.length != 2) continue;
				
				s = LineReader.toInt (tockens[0]);
				d = LineReader.toInt (tockens[1]);
				
				// Only the row of this station is written, so the table is directional unless the
				// other station's line lists the reverse pair. Station numbers index the shared
				// 452x452 table directly.
				distances[number][s] = d;
			}
		}		
	}
	
	/**
	 * Gets the station's name
	 * 
	 * @return the station's name
	 */
	public final String getName () { return name; }
	
	/**
	 * Gets the station's number
	 * 
	 * @return the station's number
	 */
	public final int getNumber () { return number; }
	
	/**
	 * Gets the station's x coordonate
	 * 
	 * @return the x coordonate
	 */
	public final int getPosX () { return posX; }
	
	/**
	 * Gets the station's y coordonate
	 * 
	 * @return the y coordonate
	 */
	public final int getPosY () { return posY; }
	
	/**
	 * Gets the stations position
	 * 
	 * @return the position
	 */
	public final Point getPosition () { return new Point (posX, posY); }
	
	/**
	 * Gets the distances between all the stations
	 * 
	 * @return the distances matrix
	 */
	public static int[][] getDistances () { return distances; }
	
	/**
	 * Returns a string version of this class
	 */
	public final String toString ()
	{
		return number + "," + name + "," + posX + "," + posY;
	}
}
