import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Player that draws a trail over free cells; visited marks trail cells with MARK_TARGET and cells
 * that floodFill reached from a ball with MARK_WALL.
 */
public class Walker {

	/**
	* Cell properties
	*/
	public static final byte MARK_TARGET = 1 << 0, MARK_WALL = 1 << 1;

	/**
	* Set when the walker returns to a cell of its own trail
	*/
	public boolean pendingReset = false;

	/**
	* Number of marked cells
	*/
	public int markCount = 0;
	
	/**
	* Position (cell) where the previous marking was started
	*/
	public Point lastCell = new Point(0, 0);

	/**
	* Previous direction
	*/
	public int prevDir = 0;

	/**
	* Memory for storing visited cells
	*/
	public int[][] visited;

	/**
	* Current and previous cell
	*/
	public int curY;
	public int prevY = 0;
	public int curX;
	public int prevX = 0;

	/**
	* Current x-y coordinate in pixels
	*/
	public int px = 0;
	public int py = 0;

	/**
	* Current movement direction
	*/
	public int moveDir = 8;

	/**
	* Walker image frame index
	*/
	public int frame = 0;

	/**
	* Reference to the surrounding level
	*/
	public GameCanvas level;

	/**
	* Removes the reference to the cell visit buffer
	*/
	public void clearVisited() {
		// visited is null afterwards; only clearMarks(false) recreates it without reading it
		// first.
		this.visited = null;
	}

	/**
	* Initializes a new walker
	*/
	public Walker(GameCanvas level) {
		// Set start images
		this.frame = 0;
		// Direction 0 means standing still; move falls to its default case.
		this.moveDir = 0;

		this.level = level;

		// Reset position
		this.px = 0;
		this.py = 0;
		this.prevX = 0;
		this.prevY = 0;
		this.curX = 0;
		this.curY = 0;

		// Reset targets
		this.visited = new int[this.level.mapHeight][this.level.mapWidth];
	}

	/**
	* Resets the player to the top left corner
	*/
	public void reset() {
		// Reset directions
		this.moveDir = 0;
		this.prevDir = 0;

		// Reset position
		this.curX = 0;
		this.curY = 0;
		this.px = 0;
		this.py = 0;

		// Clear current marks (if any)
		this.clearMarks(true);
	}

	/**
	* Sets the movement direction of the player
	*/
	public void setDirection(byte direction) {
		this.moveDir = direction;
	}

	/**
	* Marks the current cell (if unmarked)
	*/
	public void markCell() {
		// Only evaluate unfilled cells
		if(this.level.tiles[this.curY][this.curX] == 0) {
			// While walking, visited holds only 0 or MARK_TARGET, since clearMarks replaces the
			// array after every fill.
			if(this.visited[this.curY][this.curX] != Walker.MARK_TARGET) {
				// Mark first path cell
				if(this.markCount == 0) {
					// The first mark records the filled cell the walker stepped off from; move
					// compares against it to catch an immediate step back.
					this.prevDir = 0;
					this.lastCell.posX = this.prevX;
					this.lastCell.posY = this.prevY;
				}

				// Mark current cell
				this.visited[this.curY][this.curX] = Walker.MARK_TARGET;
				this.markCount++;

				// Draw the trail
				this.level.mapGraphics.drawImage(this.level.midlet.trailImage, this.px, this.py, 0);
			} else {
				// Returned to a previously marked cell
				this.pendingReset = true;
			}
		}
	}

	/**
	* Erases the current cell markings and indicates the current path is invalid
	*/
	public void clearMarks(boolean erase) {
		// Erase old marks
		if(erase) {
			for(int y = 0; y < this.level.mapHeight; y++) {
				for(int x = 0; x < this.level.mapWidth; x++) {
					// Only trail cells are redrawn as free tiles; fill marks need no redraw.
					if((this.visited[y][x] & Walker.MARK_TARGET) != 0) {
						this.level.drawTile(0, x, y);
					}
				}
			}
		}
		// A new array drops trail and fill marks at once.
		this.visited = new int[this.level.mapHeight][this.level.mapWidth];
		this.pendingReset = false;
		this.markCount = 0;
	}

	/**
	* Flood fills the specified point
	*/
	public void floodFill(Point position) {
		// Initialize variables
		Stack points = new Stack();
		Point curPosition;
		int x, yUp, yDown;

		// Push start point on stack
		points.push(position);

		// Process all points on stack
		while(!points.empty()) {
			// Initialize iteration values
			curPosition = (Point)points.pop();
			// Scanline fill: the row is walked left from the seed inclusive, then right from the
			// next column, pushing free, unvisited cells above and below.
			x = curPosition.posX;
			yUp = curPosition.posY - 1;
			yDown = curPosition.posY + 1;

			// An index past the grid ends the current row through the catch; points already on the
			// stack are still processed.
			try {
				// Iterate left on current row
				while(this.level.tiles[curPosition.posY][x] == 0 && this.visited[curPosition.posY][x] == 0) {
					// Add cell above if available
					if(this.level.tiles[yUp][x] == 0 && this.visited[yUp][x] == 0)
						points.push(new Point(x, yUp));

					// Add cell below if available	
					if(this.level.tiles[yDown][x] == 0 && this.visited[yDown][x] == 0)
						points.push(new Point(x, yDown));

					// Setting MARK_WALL stops later scans at this cell, so duplicate pushes of the
					// same point do nothing.
					this.visited[curPosition.posY][x] |= Walker.MARK_WALL;
					x--;
				}

				// Iterate right on current row
				x = curPosition.posX + 1;
				while(this.level.tiles[curPosition.posY][x] == 0 && this.visited[curPosition.posY][x] == 0) {
					// Add cell above if available
					if(this.level.tiles[yUp][x] == 0 && this.visited[yUp][x] == 0)
						points.push(new Point(x, yUp));

					// Add cell below if available
					if(this.level.tiles[yDown][x] == 0 && this.visited[yDown][x] == 0)
						points.push(new Point(x, yDown));

					this.visited[curPosition.posY][x] |= Walker.MARK_WALL;
					x++;
				}
			} catch(Exception ex) {
				System.out.println("ZOPA " + curPosition.posX + ":" + curPosition.posY + ":" + this.level.tiles[curPosition.posY] + ":" + this.level.tiles[curPosition.posX]);
			}
		}
	}

	/**
	* Fills the enclosed cells and updates the score
	*/
	private void updateLevelStats() {
		// Fill locked cells
		this.level.playSound(2);

		// Initialize local variables
		int lastCellsLeft = this.level.cellsLeft;

		// The score gain below is filled cells divided by ten, rounded down: 47 filled cells give
		// 4, fewer than 10 give 0.
		for(int y = 0; y < this.level.mapHeight; y++) {
			for(int x = 0; x < this.level.mapWidth; x++) {
				// Trail cells and free cells no ball could reach are filled; cells marked only
				// MARK_WALL stay free.
				if(((this.visited[y][x] & Walker.MARK_TARGET) != 0 || visited[y][x] == 0) && this.level.tiles[y][x] == 0) {
					// Decrement the remaining cells
					this.level.cellsLeft--;

					// Update free cell border
					this.level.markBorder(y, x);

					// Mark cell filled
					this.level.tiles[y][x] = 1;
					this.level.drawTile(1, x, y);
				}
			}
		}

		// Update score (divide cells filled by ten)
		this.level.score += (lastCellsLeft - this.level.cellsLeft) / 10;

		// Level up
		if(this.level.cellsLeft <= 0) {
			// Reached once no free cells remain.
			this.level.nextLevel();
		}
	}

	/**
	* Moves the player in the defined direction respecting boundaries and game logic
	* @return Always 0
	*/
	public int move() {
		// Determines the next cell from the current direction of movement
		switch(this.moveDir) {
			// Direction codes: 1 up-right, 2 down-right, 3 left, 4 down-left, 5 up, 6 right, 7
			// down, 8 up-left. Any other value returns before the cell check and leaves the
			// previous cell unchanged.
			case 1:
				// Up and right
				this.py -= this.level.cellHeight;
				this.curY--;

				// Outside of y-playfield
				if(this.curY < 0) {
					// Clamped at the map edge; the view offset is left as it is.
					this.py = 0;
					this.curY = 0;
				} else if(this.prevY > this.level.centerY && this.prevY < this.level.bottomEdge) {
					// The view scrolls only while the row lies strictly between centerY and
					// bottomEdge; upward and leftward moves test the previous cell, downward and
					// rightward moves the new one.
					this.level.topOffset += this.level.cellHeight;
				}

				this.px += this.level.cellWidth;
				this.curX++;
				if(this.curX > this.level.lastColumn) {
					// Return to last item
					this.curX = this.level.lastColumn;
					// px is recomputed from the clamped column so pixel and cell position agree.
					this.px = this.curX * this.level.cellWidth;
				} else if(this.curX > this.level.centerX && this.curX < this.level.rightEdge) {
					// Horizontal scrolling follows the same rule with centerX and rightEdge.
					this.level.leftOffset -= this.level.cellWidth;
				}

				// Handle player position
				this.markCell();
				break;

			case 5:
				// Up: move camera up if the player is above the center of the screen
				this.py -= level.cellHeight;
				this.curY--;

				// Outside of y-playfield
				if(this.curY < 0) {
					this.py = 0;
					this.curY = 0;
				} else if(this.prevY > this.level.centerY && this.prevY < this.level.bottomEdge) {
					this.level.topOffset += this.level.cellHeight;
				}

				// Handle player position
				this.markCell();
				break;

			case 7:
				// Down: move camera down if the player is below the center of the screen
				this.py += this.level.cellHeight;
				this.curY++;

				// Outside of y-playfield
				if(this.curY > this.level.lastRow) {
					this.curY = this.level.lastRow;
					this.py = this.curY * level.cellHeight;
				} else if(this.curY > this.level.centerY && this.curY < this.level.bottomEdge) {
					this.level.topOffset -= this.level.cellHeight;
				}

				// Handle player position
				this.markCell();
				break;

			case 3:
				// Left: move camera right if the player is to the left of the center of the screen
				this.px -= this.level.cellWidth;
				this.curX--;

				// Outside of playfield
				if(this.curX < 0) {
					this.px = 0;
					this.curX = 0;
				} else if(this.prevX > this.level.centerX && this.prevX < this.level.rightEdge) {
					this.level.leftOffset += this.level.cellWidth;
				}

				// Handle player position
				this.markCell();
				break;

			case 6:
				// Right: move camera left if the player is to the right of the center of the screen
				this.px += this.level.cellWidth;
				this.curX++;

				if(this.curX > this.level.lastColumn) {
					// Return to last item
					this.curX = this.level.lastColumn;
					this.px = this.curX * this.level.cellWidth;
				} else if(this.curX > this.level.centerX && this.curX < this.level.rightEdge) {
					this.level.leftOffset -= this.level.cellWidth;
				}

				// Handle player position
				this.markCell();
				break;

			case 8:
				// Up and left
				this.py -= this.level.cellHeight;
				this.curY--;

				// Outside of y-playfield
				if(this.curY < 0) {
					this.py = 0;
					this.curY = 0;
				} else if(this.prevY > this.level.centerY && this.prevY < this.level.bottomEdge) {
					this.level.topOffset += this.level.cellHeight;
				}

				this.px -= this.level.cellWidth;
				this.curX--;

				// Outside of playfield
				if(this.curX < 0) {
					this.px = 0;
					this.curX = 0;
				} else if(this.prevX > this.level.centerX && this.prevX < this.level.rightEdge) {
					this.level.leftOffset += this.level.cellWidth;
				}

				// Handle player position
				this.markCell();
				break;

			case 4:
				// Down and left
				this.py += this.level.cellHeight;
				this.curY++;

				// Outside of y-playfield
				if(this.curY > this.level.lastRow) {
					this.curY = this.level.lastRow;
					this.py = this.curY * this.level.cellHeight;
				} else if(this.curY > this.level.centerY && this.curY < this.level.bottomEdge) {
					this.level.topOffset -= this.level.cellHeight;
				}

				this.px -= this.level.cellWidth;
				this.curX--;

				// Outside of playfield
				if(this.curX < 0) {
					this.px = 0;
					this.curX = 0;
				} else if(this.prevX > this.level.centerX && this.prevX < this.level.rightEdge) {
					this.level.leftOffset += this.level.cellWidth;
				}

				// Handle player position
				this.markCell();
				break;

			case 2:
				// Down and right
				this.py += this.level.cellHeight;
				this.curY++;
				if(this.curY > this.level.lastRow) {
					this.curY = this.level.lastRow;
					this.py = this.curY * this.level.cellHeight;
				} else if(this.curY > this.level.centerY && this.curY < this.level.bottomEdge) {
					this.level.topOffset -= this.level.cellHeight;
				}

				this.px += this.level.cellWidth;
				this.curX++;
				if(this.curX > this.level.lastColumn) {
					// Return to last item
					this.curX = this.level.lastColumn;
					this.px = this.curX * this.level.cellWidth;
				} else if(this.curX > this.level.centerX && this.curX < this.level.rightEdge) {
					this.level.leftOffset -= this.level.cellWidth;
				}

				// Handle player position
				this.markCell();
				break;

			default:
				// Not moving
				return 0;
		}		

		// Inspect the current cell
		if(this.level.tiles[this.curY][this.curX] != 0) {
			// Stepping one cell out and straight back onto the starting cell costs a life instead
			// of closing an area.
			if(this.markCount == 1 && curX == this.lastCell.posX && curY == this.lastCell.posY) {
				this.level.loseLife();
			} else if(this.markCount > 0) {
				// Mark the areas reachable by the balls
				for(int k = 0; k < this.level.balls.size(); k++) {
					// Seeds the fill from each cell a ball covers, skipping the outer rows and
					// columns; anything not reached is then filled.
					Sprite ball = (Sprite)this.level.balls.elementAt(k);
					if(ball.cellX[0] > 0 && ball.cellX[0] < this.level.lastColumn && ball.cellY[0] > 0 && ball.cellY[0] < this.level.lastRow)
						this.floodFill(new Point(ball.cellX[0], ball.cellY[0]));

					if(ball.cellX[0] > 0 && ball.cellX[0] < this.level.lastColumn && ball.cellY[1] > 0 && ball.cellY[1] < this.level.lastRow)
						this.floodFill(new Point(ball.cellX[0], ball.cellY[1]));

					if(ball.cellX[1] > 0 && ball.cellX[1] < this.level.lastColumn && ball.cellY[0] > 0 && ball.cellY[0] < this.level.lastRow)
						this.floodFill(new Point(ball.cellX[1], ball.cellY[0]));

					if(ball.cellX[1] > 0 && ball.cellX[1] < this.level.lastColumn && ball.cellY[1] > 0 && ball.cellY[1] < this.level.lastRow)
						this.floodFill(new Point(ball.cellX[1], ball.cellY[1]));
				}

				// Update the level stats
				this.updateLevelStats();

				// Drop current marks
				this.clearMarks(false);
			} else {
				// The ground underneath the player has been reclaimed
				this.level.growTile(this.curY, this.curX);
			}
		} else {
			// pendingReset from markCell means the trail crossed itself; it costs a life only
			// while on free ground.
			if(this.pendingReset) {
				this.level.loseLife();	
			} else {
				// Play walk sound
				this.level.playSound(1);
			}
		}

		// Keep track of last move
		this.prevDir = this.moveDir;
		// The previous cell changes only after an actual move, and the scroll checks above rely on
		// it.
		this.prevY = this.curY;
		this.prevX = this.curX;
		return 0;
	}

	/**
	* Draws the walker
	*/
	public void paint(Graphics g) {
		g.drawImage(this.level.midlet.ballImages[this.frame], this.px + this.level.leftOffset, this.py + this.level.topOffset, 0);
	}
}
