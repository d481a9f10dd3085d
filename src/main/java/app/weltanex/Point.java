package app.weltanex;

/**
 * The Class Point represents a bi-dimensional point
 */
public final class Point
{
	/** The x coordonate */
	private int x;
	
	/** The y coordonate */
	private int y;
	
	/**
	 * Instantiates a new point.
	 * 
	 * @param pX the x coordonate
	 * @param pY the y coordonate
	 */
	Point (int pX, int pY) { x = pX; y = pY; }
	
	/**
	 * Instantiates a new point.
	 * 
	 * @param point the point
	 */
	Point (Point point) { this (point.getX (), point.getY ()); }
	
	/**
	 * Instantiates a new point.
	 */
	Point () { this (0, 0); }
	
	/**
	 * Gets the x coordonate
	 * 
	 * @return the x coordonate as integer
	 */
	public final int getX () { return x; }
	
	/**
	 * Gets the y coordonate
	 * 
	 * @return the y coordonate as integer
	 */
	public final int getY () { return y; }
	
	/**
	 * Returns string representation of the point coordinates
	 */
	public final String toString () { return x + ":" + y; };
}
