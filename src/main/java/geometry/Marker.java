/*
 * Mutable point with an integer index and float coordinates; note the constructor takes x before
 * y.
 */
package geometry;

public class Marker{

	public int index;
	public float y;
	public float x;

	public Marker(int idx, float x, float y){
		this.index=idx;
		this.x=x;
		this.y=y;
	}

}
