/**
 * The short burst left where the taxi hits an object. updateState drops it at frame 6.
 */
public class Effect {

	public int x;
	public int y;
	
	public int frame;
	
	public Effect(int x, int y){
		this.x = x;
		this.y = y;
		this.frame = 0;
	}
}
