/*
 * Callbacks for a move toward one of four directions.
 */
package talmelia.pro.library;

public interface OnTouchMoveListener
{
	public void onMoveLeft();
	public void onMoveRight();
	public void onMoveTop();
	public void onMoveBottom();
}
