/*
 * Holds a mutable pair of integer x and y coordinates.
 */
package net.torrario.avg.nonoura_gp;

class TPoint{
	public int x, y;
	TPoint(int x, int y){
		this.x = x;
		this.y = y;
	}
}
