/**
 * Frame and collision sizes of a sprite type, in half-resolution units. Type 0, the taxi, has
 * frames of 18 by 23 in images[0], one column per pose.
 */
public class SpriteType {

	public int frameX;
	public int frameY;
	public int frameWidth;
	public int frameHeight;
	
	// Half the body's width and length, inside the frame
	public int halfWidth;
	public int halfHeight;
	
	/**
	 * Every n gives the same sizes, the taxi's.
	 */
	public SpriteType(int n){
		this.frameX = 0;
		this.frameY = 0;
		this.frameWidth = 18;
		this.frameHeight = 23;
		// The body is 14 by 20 within the 18 by 23 frame.
		this.halfWidth = 7;
		this.halfHeight = 10;
	}
}
