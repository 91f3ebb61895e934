/**
 * An object on the road that the taxi can hit. Positions and speeds are in tenths of a
 * half-resolution unit; sizes are in half-resolution units.
 */
public class ObjectSprite {

	public int x;
	public int y;
	/**
	 * Height above the road, negative meaning up as for the taxi, so an object sent flying has z
	 * below 0.
	 */
	public int z;
	
	// y as created. The scan in updateState relies on objects being ordered by it.
	public int baseY;
	
	// 0 standing, 1 flying, 2 landed
	public int state;
	
	public int velocityX;
	public int velocityY;
	public int velocityZ;
	
	// The frame in the object sheet, images[6] (map styles 0 and 1) or images[7] (map style 2)
	public int frameX;
	public int frameY;
	public int frameWidth;
	public int frameHeight;
	
	public int halfWidth;
	// How far the object reaches up the road from y
	public int depth;
	// How high the taxi must be to pass over it
	public int height;
	
	/**
	 * Every object starts as 1. Like state 0, zero velocities and z 0 (Java's defaults), this
	 * makes each new object a standing one the taxi can hit.
	 */
	public int collidable;
	public int mass;
	
	public ObjectSprite(int type, int x, int y, int mapStyle){
		// Per type: frame width, frame height, half width, depth, height, mass. Types are 0 a cone,
		// 1 a crate and 2 a bin.
		int[][] types = new int[][] { { 10, 14, 4, 4, 12, 10 }, { 16, 16, 7, 8, 14, 20 }, { 14, 16, 6, 6, 14, 30 } };
		this.x = x;
		this.y = y;
		this.baseY = y;
		this.frameWidth = types[type][0];
		this.frameHeight = types[type][1];
		this.halfWidth = types[type][2];
		this.depth = types[type][3];
		this.height = types[type][4];
		this.mass = types[type][5];
		this.collidable = 1;
		// Each type has a 16 by 16 cell. Map styles 0 and 1 share images[6], one row each, and map
		// style 2 has the first row of images[7].
		this.frameX = type * 16;
		// For example, a crate (type 1) takes the cell at 16, 16 in map style 1 and at 16, 0 of
		// images[7] in map style 2, since 2 % 2 is 0.
		this.frameY = mapStyle % 2 * 16;
	}
}
