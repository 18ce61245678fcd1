/*
 * Gives out ascending int ids from one shared counter seeded from the clock; after
 * Integer.MAX_VALUE it wraps to 0.
 */
package si.beldara.emsapp.util;

public class IDGenerator {
	private static final IDGenerator generator = new IDGenerator();
	private int currentID;
	
	private IDGenerator() {
		currentID = (int) (System.currentTimeMillis() & ~0xffL);
	}
	
	private int next() {
		currentID = currentID == Integer.MAX_VALUE ? 0 : currentID + 1;
		return currentID;
	}
	
	public static int nextID() {
		return generator.next();
	}

}
