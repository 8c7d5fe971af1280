import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ExpansionMIDlet extends MIDlet {
	
	/**
	* Main Menu 
	*/
	MainMenu mainMenu;
	
	/**
	* The game canvas
	*/
	GameCanvas board;
	
	/**
	* Highscore canvas
	*/
	HighscoreCanvas highscoreCanvas;
	
	/**
	* Settings form
	*/
	SettingsForm settingsForm;
	
	/**
	* Logo image
	*/
	Image logoImage;
	
	/**
	* Status bar image
	*/
	Image statusImage;
	
	/**
	* Trail image
	*/
	Image trailImage;
	
	/**
	* Tile images
	*/
	Image[] tileImages;
	/**
	 * Number of tile images, loaded as s0.png up to s6.png; tileImages is only indexed below this
	 * count.
	 */
	int tileCount = 7;
	
	/**
	* Images for balls and walkers
	*/
	Image[] ballImages;
	/**
	 * Number of ball images, e0.png and e1.png; Sprite.kind and Walker.frame index ballImages and
	 * must stay below this count.
	 */
	int ballCount = 2;
	
	/**
	* System reference to the display device
	*/
	Display display;
	
	/**
	* Settings bitfield
	*/
	byte[] settings = new byte[] { 7 };
	
	/**
	* Mask values for bitfield;
	*/
	static final byte[] bitMasks = new byte[] { 1 << 0, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6 };
	
	/**
	* Removes the reference to all the images
	*/
	public void clearImages() {
		// Images must be reloaded before the next paint, since sprite and walker painting index
		// ballImages directly.
		logoImage = null;
		statusImage = null;
		trailImage = null;
		tileImages = null;
		ballImages = null;
	}
	
	/**
	* Creates the midlet and obtains a reference to the handset display
	*/
	public ExpansionMIDlet() {
		// Obtain system reference to display device
		this.display = Display.getDisplay(this);
	}
	
	/**
	* Displays the splash screen
	*/
	public void startApp() throws MIDletStateChangeException {
		// Display the splash screen
		this.display.setCurrent(new LoadingScreen(this));
	}
	
	/**
	* Destroys the game canvas
	*/
	public void pauseApp() {
		// Destroy game canvas, if instantiated
		if(this.board != null)
			this.board.destroy();
			
		// Restore MIDlet to the main menu
		if(this.mainMenu != null)
			this.mainMenu.onShow();
	}
	
	/**
	* Destroys resources and exits
	*/
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Destroy game canvas, if instantiated
		if(this.board != null)
			this.board.destroy();
			
		// Restore MIDlet to the main menu
		if(this.mainMenu != null)
			this.mainMenu.onShow();
			
		// Notify system
		notifyDestroyed();
	}
	
	/**
	* Loads image from jar to memory
	*/
	public static Image loadImage(String filename) {
		Image image = null;
		
		try {
			// Paths resolve from the jar root, e.g. "s3.png" loads "/im/s3.png". A missing or
			// unreadable file yields null instead of an exception.
			image = Image.createImage("/im/" + filename);
		} catch(IOException ex) {
			// Do nothing
		}
		
		return image;
	}
	
	/**
	* Copy tile images from jar
	*/
	public void loadTileImages() {
		// The list of images
		this.tileImages = new Image[this.tileCount];

		// Copy tile images
		for(int i = 0; i < this.tileCount; i++) {
			this.tileImages[i] = ExpansionMIDlet.loadImage("s" + i + ".png");
		}
	}
	
	public void loadBallImages() {
		// The list of images
		this.ballImages = new Image[this.ballCount];

		// Copy ball images
		for(int i = 0; i < this.ballCount; i++) {
			this.ballImages[i] = ExpansionMIDlet.loadImage("e" + i + ".png");
		}
	}
}
