import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class HighscoreCanvas extends Canvas implements CommandListener {
	/**
	* Back command label
	*/
	private final Command backCommand;
	
	/**
	* Number of highscore positions supported
	*/
	private final static int HIGH_SCORE_COUNT = 3;
	
	/**
	* Record store names for the scores
	*/
	private final String[] recordNames;
	
	/**
	* Record store names for the player names
	*/
	private final String[] playerRecordNames;
	
	/**
	* Highscore values
	*/
	private int[] scores;
	
	/**
	* Highscore names
	*/
	private String[] names;
	
	/**
	* Buffer for serializing four bytes of signed data
	*/
	private byte[] recordBuffer;
	
	/**
	* Position that should be highlighted 
	*/
	private int highlightIndex;
	
	/**
	* Main MIDlet associated with display device
	*/
	private ExpansionMIDlet midlet;
	
	/**
	* Removes the reference to all the memory buffers
	*/
	public void clearBuffer() {
		// addScore encodes into recordBuffer, so it must not run after this call.
		recordBuffer = null;
	}
	
	/**
	* Loads highscores from local storage and adds the command listener to the button
	*/
	public HighscoreCanvas(ExpansionMIDlet midlet) {
		// Instantiate member variables
		backCommand = new Command("Back", Command.BACK, 1);
		recordNames = new String[] { "Hsc0", "Hsc1", "Hsc2" };
		playerRecordNames = new String[] { "Hsn0", "Hsn1", "Hsn2" };
		scores = new int[] { 0, 0, 0 };
		names = new String[] { "------------", "------------", "------------" };
		// Each stored byte holds its unsigned value minus 128, so four 0x80 bytes decode to a
		// score of 0; this buffer doubles as the zero record for empty stores.
		recordBuffer = new byte[] { (byte)0x80, (byte)0x80, (byte)0x80, (byte)0x80 };
		highlightIndex = -1;
		
		// Keep reference to main MIDlet
		this.midlet = midlet;
		
		// Read leaderboard positions
		RecordStore recordStore;
		RecordEnumeration enumeration;
		byte[] result;
		int recordID;
		for(int i = 0; i < HighscoreCanvas.HIGH_SCORE_COUNT; i++) {
			// A failure on one slot leaves that slot's defaults in place and the loop moves on to
			// the next slot.
			try {
				// Re-create record
				recordStore = RecordStore.openRecordStore(recordNames[i], true);
				// An empty store gets a record at once so addScore can later open it without
				// create and overwrite the first record.
				if(recordStore.getNumRecords() == 0) {
					recordStore.addRecord(this.recordBuffer, 0, 4);
				} else {
					enumeration = recordStore.enumerateRecords(null, null, true);
					recordID = enumeration.nextRecordId();
					// Only the first record is read, into the four-byte buffer. Adding 0x80 per
					// byte undoes the offset, e.g. stored bytes -128, -128, -127, -84 give
					// 0x0000012C, which is 300.
					recordStore.getRecord(recordID, recordBuffer, 0);
					
					// Read in score values
					scores[i] = ((recordBuffer[0] + 0x80) << 24) | ((recordBuffer[1] + 0x80) << 16) | ((recordBuffer[2] + 0x80) << 8) | (recordBuffer[3] + 0x80);
				}
				recordStore.closeRecordStore();
				
				// Re-create record for names
				recordStore = RecordStore.openRecordStore(playerRecordNames[i], true);
				if(recordStore.getNumRecords() == 0) {
					result = names[i].getBytes();
					recordStore.addRecord(result, 0, result.length);
				} else {
					enumeration = recordStore.enumerateRecords(null, null, true);
					recordID = enumeration.nextRecordId();
					result = new byte[recordStore.getRecordSize(recordID)];
					recordStore.getRecord(recordID, result, 0);
					// Names are encoded and decoded with the platform default charset on both
					// sides.
					names[i] = new String(result);
				}
				recordStore.closeRecordStore();
			} catch(Exception ex) {
				// Do nothing
			}
		}
		
		// Register back command
		this.addCommand(this.backCommand);
		this.setCommandListener(this);
	}
	
	/**
	* @return The lowest score in the highscore list
	*/
	public int getLowestScore() {
		// Valid because scores is kept sorted in descending order.
		return this.scores[HighscoreCanvas.HIGH_SCORE_COUNT - 1];
	}
	
	/**
	* Adds a new entry to the highscore list (if necessary)
	*/
	public void addScore(String name, int score) {
		// Sorted descending, i.e. a score not above the lowest entry is not added to the list
		
		// Locate insertion point
		int index = -1;
		// Strict comparison: a score equal to an entry goes below it, and one not above the last
		// entry is never stored.
		for(int i = 0; i < HighscoreCanvas.HIGH_SCORE_COUNT && index == -1; i++) {
			if(score > scores[i])
				index = i;
		}
			
		// Make replacements, if in the list
		if(index != -1) {
			// Highlight this position on the screen
			this.highlightIndex = index;
			
			// Shift down lower values
			for(int i = HighscoreCanvas.HIGH_SCORE_COUNT - 1; i > index; i--) {
				// Copying from the bottom up keeps each value from being overwritten before it
				// moves; the old last entry is dropped.
				this.scores[i] = this.scores[i - 1];
				this.names[i] = this.names[i - 1];
			}
			
			// Store new value
			this.scores[index] = score;
			this.names[index] = name;
			
			// Store records
			RecordStore recordStore;
			RecordEnumeration enumeration;
			byte[] result;
			int recordID;
			// Every slot is rewritten because the shift may have moved all entries below the
			// insertion point.
			for(int i = 0; i < HighscoreCanvas.HIGH_SCORE_COUNT; i++) {
				// Convert signed integer to array of four bytes
				for(int k = 0; k < 4; k++) {
					// Inverse of the decoding in the constructor: each byte gets 128 subtracted,
					// e.g. 300 is written as -128, -128, -127, -84.
					this.recordBuffer[3 - k] = (byte)(((this.scores[i] >> (k * 8)) & 0xFF) - 128);
				}
				
				// Stores are opened without create, so the record must already exist from the
				// constructor; otherwise the catch skips this slot.
				try {
					// Update current database record
					recordStore = RecordStore.openRecordStore(recordNames[i], false);
					enumeration = recordStore.enumerateRecords(null, null, true);
					recordID = enumeration.nextRecordId();
					recordStore.setRecord(recordID, this.recordBuffer, 0, 4);
					recordStore.closeRecordStore();
					
					// Update record for name
					result = names[i].getBytes();
					recordStore = RecordStore.openRecordStore(playerRecordNames[i], false);
					enumeration = recordStore.enumerateRecords(null, null, true);
					recordID = enumeration.nextRecordId();
					recordStore.setRecord(recordID, result, 0, result.length);
					recordStore.closeRecordStore();
				} catch(Exception ex) {
					// Do nothing
				}
			}
		}
	}
	
	/**
	* Draws the menu
	*/
	public void paint(Graphics g) {
		// Clear screen
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// Output title
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.setColor(0xFFFFFF);
		g.drawString("Highscores:", 41, 35, Graphics.LEFT | Graphics.BOTTOM);
		
		// Output highscores
		for( int i = 0; i < HighscoreCanvas.HIGH_SCORE_COUNT; i++ ) {
			if(i == highlightIndex) {
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0xFFFFFF);
			}
			// Rows are 20 pixels apart, with baselines at 61, 81 and 101.
			g.drawString(names[i], 8, 61 + (20 * i), Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(scores[i] + "", 120, 61 + (20 * i), Graphics.LEFT | Graphics.BOTTOM);
		}
		
		// Clear highlight position
		highlightIndex = -1;
	}
	
	/**
	* Handles command events
	*/
	public void commandAction(Command c, Displayable d) {
		if(c == this.backCommand) {
			// Switch to main menu			
			this.midlet.mainMenu.refreshCommands();
			this.midlet.display.setCurrent(this.midlet.mainMenu);
		}
	}
}
