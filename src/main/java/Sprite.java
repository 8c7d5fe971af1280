import javax.microedition.lcdui.Graphics;

public class Sprite {
	
	/**
	* Constants for fast direction reference
	*/
	public static final byte FLAG_BOTTOM_LEFT = 3, FLAG_BOTTOM_RIGHT = 5, FLAG_TOP_LEFT_DIAG = 6, FLAG_ALL = 7;
	/**
	 * Direction bits run clockwise from up-right, so shifting left by one turns a quarter
	 * clockwise and shifting right turns back.
	 */
	public static final byte UP_RIGHT = 1 << 0, DOWN_RIGHT = 1 << 1, DOWN_LEFT = 1 << 2, UP_LEFT = 1 << 3;
	/**
	 * Value 5: the two directions along the same rising diagonal.
	 */
	public static final byte FLAG_RISING = UP_RIGHT | DOWN_LEFT;
	/**
	 * FLAG_LEFTWARDS is 12; FLAG_COLLISION sits above all direction bits so it can be OR'd into
	 * update's result without clashing.
	 */
	public static final byte FLAG_LEFTWARDS = UP_LEFT | DOWN_LEFT, FLAG_COLLISION = 16;
	public static final byte NONE = 0;
	
	/**
	* Collision offset for each sprite type
	*/
	public static final byte[] cornerOffsetsX = new byte[] { 10, 10 };
	public static final byte[] cornerOffsetsY = new byte[] { 10, 10 };
	
	/**
	* Edge offset for each sprite type
	*/
	public static final byte[] edgeOffsetsX = new byte[] { 20, 20 };
	public static final byte[] edgeOffsetsY = new byte[] { 20, 20 };
	
	/**
	* The current level the sprite is part of
	*/
	public GameCanvas level;
	
	/**
	* Sprite type, used as image index
	*/
	public int kind = 0;
	
	/**
	* Movement direction flags
	*/
	public int mode = UP_LEFT;
	
	/**
	* Horizontal step per update
	*/
	public int stepX = -2;
	
	/**
	* Vertical step per update
	*/
	public int stepY = -2;
	
	public int spacing = 0;
	
	/**
	* Unused
	*/
	public int unused = 0;
	
	/**
	* Previous vertical cell index
	*/
	public int prevY = 0;

	/**
	* Current vertical cell index
	*/
	public int curY;

	/**
	* Previous horizontal cell index
	*/
	public int prevX = 0;
	
	/**
	* Current horizontal cell index
	*/
	public int curX;
	
	/**
	* Top-left position in pixels
	*/
	public int x = 0, y = 0;
	
	/**
	* Index into cellX of the leading edge
	*/
	public int xIndex = 0;

	/**
	* Index into cellY of the leading edge
	*/
	public int yIndex = 0;

	/**
	* Right and bottom edge in pixels
	*/
	public int xEnd = 0, yEnd = 0;
	
	/**
	* Cells covered along x and y
	*/
	public int[] cellX = new int[2];
	public int[] cellY = new int[2];
	
	/** 
	* Creates a new sprite having the specified speed and type, starting in the specified cell
	*/
	public Sprite(int kind, int mode, int stepX, int stepY, int startX, int startY, GameCanvas level) {
		// Instantiate properties
		this.kind = kind;
		this.mode = mode;
		this.stepX = stepX;
		this.stepY = stepY;
		this.level = level;
		this.x = startX * this.level.cellWidth;
		this.y = startY * this.level.cellHeight;
		
		// Set initial position
		switch(this.mode) {
			// Rightward modes start one cell left of the start cell with the right-hand cell
			// leading; downward modes likewise start one row up with the lower cell leading.
			// UP_LEFT keeps the start cell and index 0 on both axes.
			case UP_RIGHT:
				this.xIndex = 1;
				this.x -= this.level.cellWidth;
				break;
			
			case DOWN_RIGHT:
				this.xIndex = 1;
				this.yIndex = 1;
				this.x -= this.level.cellWidth;
				this.y -= this.level.cellHeight;
				break;
			
			case DOWN_LEFT:
				this.yIndex = 1;
				this.y -= this.level.cellHeight;
				break;
		}

		// Apply hit detection offset for touch detection
		this.xEnd = this.x + Sprite.cornerOffsetsX[this.kind];
		this.yEnd = this.y + Sprite.cornerOffsetsY[this.kind];
		
		// Locate cell indices
		this.cellX[0] = this.x / this.level.cellWidth;
		this.cellX[1] = this.xEnd / this.level.cellWidth;
		this.cellY[0] = this.y / this.level.cellHeight;
		this.cellY[1] = this.yEnd / this.level.cellHeight;
	}
	
	/**
	* Rotates the movement direction to the next one
	*/
	public void rotateMode() {
		// Rotate
		this.mode = ((this.mode & UP_LEFT) == 0) ? this.mode << 1 : UP_RIGHT;

		// Apply change to movement direction
		if((this.mode & FLAG_RISING) == 0) {
			// Tested on the new mode: UP_RIGHT to DOWN_RIGHT and DOWN_LEFT to UP_LEFT flip the
			// vertical step, the other two turns flip the horizontal step.
			this.stepVertical();
		} else {
			this.stepHorizontal();
		}
	}
	
	/**
	* Rotates the movement direction to the previous one
	*/
	public void rotateBack() {
		// Rotate
		this.mode = ((this.mode & UP_RIGHT) == 0) ? this.mode >> 1 : UP_LEFT;
		
		// Apply change to movement direction
		if((this.mode & FLAG_RISING) == 0) {
			// Same rule the other way round: DOWN_RIGHT to UP_RIGHT flips the vertical step,
			// DOWN_LEFT to DOWN_RIGHT the horizontal one.
			this.stepHorizontal();
		} else {
			this.stepVertical();
		}
	}
	
	/**
	* Mirrors sprites direction to retrace its current path
	*/
	public void reverseMode() {
		// Reverse
		this.mode = ((this.mode & FLAG_LEFTWARDS) == 0) ? this.mode << 2 : this.mode >> 2;
		
		// Apply change to movement direction
		this.stepHorizontal();
		// Shifting by two maps 1 to 4 and 2 to 8 and back, the opposite direction, so both steps
		// flip.
		this.stepVertical();
	}
	
	/**
	* Reflects the horizontal movement
	*/
	private void stepHorizontal() {
		this.stepX = this.stepX * -1;
		// Toggles between 0 and 1 so the leading edge stays on the side the sprite moves toward.
		this.xIndex = (this.xIndex + 1) % 2;
	}
	
	/**
	* Reflects the vertical movement
	*/
	private void stepVertical() {
		this.stepY = this.stepY * -1;
		this.yIndex = (this.yIndex + 1) % 2;
	}
	
	/**
	* Repositions the sprite possibly rotating its movement direction
	*/
	public int update() {
		// Setup return value
		int result = Sprite.NONE;

		// Initialize temporary coordinates
		this.curX = this.cellX[this.xIndex];
		this.curY = this.cellY[this.yIndex];

		// Both cell indices changed, check the diagonal cell
		if(this.prevX != this.curX && this.prevY != this.curY) {
			// Both axes crossed into a new cell in one step. prevX and prevY are reassigned to the
			// column and row behind the leading corner and used as cell indices below.
			switch(this.mode) {
				case UP_RIGHT:
					// Update expected position
					this.prevY = this.curY + 1;
					this.prevX = this.curX - 1;

					// Wall hit, rebound
					if(this.level.cellFlags[this.prevY][this.curX] != 0) {
						// Flag collision
						result = result | Sprite.FLAG_COLLISION;

						// Handle response
						switch(this.level.cellFlags[this.prevY][this.curX] & ~2) {
							case 0:
								this.level.shrinkTile(this.curY, this.curX);
								this.reverseMode();
								break;

							case 1:
								this.level.shrinkTile(this.prevY, this.curX);
								this.rotateBack();
								break;

							case 4:
								this.level.shrinkTile(this.curY, this.prevX);
								this.rotateMode();
								break;

							case 5:
								this.level.shrinkTile(this.curY, this.prevX);
								this.level.shrinkTile(this.prevY, this.curX);
								this.reverseMode();
								break;
						}
					}
					break;

				case DOWN_RIGHT:
					// Update expected position
					this.prevY = this.curY - 1;
					this.prevX = this.curX - 1;

					// Wall hit, rebound
					if(this.level.cellFlags[this.curY][this.curX] != 0) {
						// Flag collision
						result = result | Sprite.FLAG_COLLISION;

						// Handle response
						switch(this.level.cellFlags[this.curY][this.curX] & ~1) {
							case 0:
								this.level.shrinkTile(this.curY, this.curX);
								this.reverseMode();
								break;

							case 2:
								this.level.shrinkTile(this.prevY, this.curX);
								this.rotateMode();
								break;

							case 8:
								this.level.shrinkTile(this.curY, this.prevX);
								this.rotateBack();
								break;

							case 10:
								this.level.shrinkTile(this.curY, this.prevX);
								this.level.shrinkTile(this.prevY, this.curX);
								this.reverseMode();
								break;
						}
					}
					break;

				case DOWN_LEFT:
					// Update expected position
					this.prevY = this.curY - 1;
					this.prevX = this.curX + 1;

					// Wall hit, rebound
					if(this.level.cellFlags[this.curY][this.prevX] != 0) {
						// Flag collision
						result = result | Sprite.FLAG_COLLISION;

						// Handle response
						switch(this.level.cellFlags[this.curY][this.prevX] & ~8) {
							case 0:
								this.level.shrinkTile(this.curY, this.curX);
								this.reverseMode();
								break;

							case 1:
								this.level.shrinkTile(this.curY, this.prevX);
								this.rotateMode();
								break;

							case 4:
								this.level.shrinkTile(this.prevY, this.curX);
								this.rotateBack();
								break;

							case 5:
								this.level.shrinkTile(this.curY, this.prevX);
								this.level.shrinkTile(this.prevY, this.curX);
								this.reverseMode();
								break;
						}
					}
					break;

				case UP_LEFT:
					// Update expected position
					this.prevY = this.curY + 1;
					this.prevX = this.curX + 1;

					// Wall hit, rebound
					if(this.level.cellFlags[this.prevY][this.prevX] != 0) {
						// Flag collision
						result = result | Sprite.FLAG_COLLISION;

						// Handle response
						switch(this.level.cellFlags[this.prevY][this.prevX] & ~4) {
							case 0:
								this.level.shrinkTile(this.curY, this.curX);
								this.reverseMode();
								break;

							case 2:
								this.level.shrinkTile(this.curY, this.prevX);
								this.rotateBack();
								break;

							case 8:
								this.level.shrinkTile(this.prevY, this.curX);
								this.rotateMode();
								break;

							case 10:
								this.level.shrinkTile(this.prevY, this.curX);
								this.level.shrinkTile(this.curY, this.prevX);
								this.reverseMode();
								break;
						}
					}
					break;
			}
		} else if(this.prevX != this.curX) {
			// Obstacle hit in horizontal direction
			if(this.level.shrinkTile(this.curY, this.curX) != 0) {
				// Rotate direction
				if((this.mode & Sprite.FLAG_RISING) != 0) {
					// A non-zero result from shrinkTile is treated as a wall. For every mode the
					// chosen rotation reverses only the horizontal step, e.g. UP_RIGHT becomes
					// UP_LEFT.
					this.rotateBack();
				} else {
					this.rotateMode();
				}

				// Flag collision
				result = result | Sprite.FLAG_COLLISION;
			}
		} else if(this.prevY != this.curY) {
			// Obstacle hit in vertical direction
			if(this.level.shrinkTile(this.curY, this.curX) != 0) {
				// Rotate direction
				if((this.mode & Sprite.FLAG_RISING) != 0) {
					// Here the rotation reverses only the vertical step, e.g. UP_RIGHT becomes
					// DOWN_RIGHT.
					this.rotateMode();
				} else {
					this.rotateBack();
				}

				// Flag collision
				result = result | Sprite.FLAG_COLLISION;
			}
		}
		
		// Update expected position only if the direction has not been facing towards a wall this iteration
		if(result == Sprite.NONE) {
			this.prevX = this.curX;
			this.prevY = this.curY;
		}

		// Keep the sprite moving even if it has hit a wall
		this.x += this.stepX;
		// Edges move with the position so the covered cells found below stay consistent.
		this.xEnd += this.stepX;
		this.y += this.stepY;
		this.yEnd += this.stepY;

		// Locate cell indices for drawing and hit detection
		this.cellX[0] = this.x / this.level.cellWidth;
		// The right edge has crossed into the next column; e.g. with cellWidth 12, x 20 and
		// columnX[1] 12, xEnd 30 lies 18 pixels in, so cellX[1] becomes 2.
		if(this.xEnd - this.level.columnX[this.cellX[0]] >= this.level.cellWidth) {
			this.cellX[1] = this.cellX[0] + 1;
		} else {
			this.cellX[1] = this.cellX[0];
		}
		
		// Locate cell indices for drawing and hit detection
		this.cellY[0] = this.y / level.cellHeight;
		if(this.yEnd - this.level.rowY[this.cellY[0]] >= this.level.cellHeight) {
			this.cellY[1] = this.cellY[0] + 1;
		} else {
			this.cellY[1] = this.cellY[0];
		}
		
		// Return result code
		return result;
	}
	
	/**
	* @param walker The walker
	* @return True, if the sprite is in contact with the walker's trail, otherwise false
	*/
	public boolean touchesWalker(Walker walker) {
		try {
			// Any of the up to four covered cells lying on the trail counts as contact.
			if((walker.visited[cellY[0]][cellX[0]] & Walker.MARK_TARGET) != 0) {
				return true;
			} else if((walker.visited[cellY[0]][cellX[1]] & Walker.MARK_TARGET) != 0) {
				return true;
			} else if((walker.visited[cellY[1]][cellX[0]] & Walker.MARK_TARGET) != 0) {
				return true;
			} else if((walker.visited[cellY[1]][cellX[1]] & Walker.MARK_TARGET) != 0) {
				return true;
			}
		} catch(Exception ex) {
			// An index outside visited also counts as contact.
			return true;
		}
		
		return false;
	}
	
	/**
	* Draws the sprite image
	*/
	public void paint(Graphics g) {
		// Map position plus the level's scroll offsets gives the screen position.
		g.drawImage(this.level.midlet.ballImages[this.kind], this.x + this.level.leftOffset, this.y + this.level.topOffset, 0);
	}
}
