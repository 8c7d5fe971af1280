/**
 * Mutable x/y integer pair; the constructor assigns through setPosition.
 */
public class Point {
  
  public Point(int x, int y) {
    setPosition(x, y);
  }

  public void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }
  
  int posX = 0;
  int posY = 0;
}
