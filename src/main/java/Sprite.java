/**
 * A moving body: the taxi. Positions and speeds are in tenths of a half-resolution unit, and z is
 * height with negative meaning up.
 */
public class Sprite {

	/**
	 * Selects a SpriteType, whose sizes the body uses.
	 */
	public int typeIndex;
	
	public int x;
	public int y;
	public int z;
	
	public int velocityX;
	public int velocityY;
	public int velocityZ;
	
	/**
	 * Walls and kerbs lower it and a fall takes 60 (100 to 40). At 0 the drive ends in game over.
	 */
	public int health;
	public int maxHealth;
	
	public Sprite(int typeIndex, int x, int y){
		this.typeIndex = typeIndex;
		this.x = x;
		this.y = y;
		// Starts at rest on the ground with full health.
		this.maxHealth = 100;
		this.health = this.maxHealth;
	}
}
