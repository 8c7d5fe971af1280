/*
 * Runs the level-based game on a full-screen canvas. loadLevel unpacks a level resource into
 * tiles, corner flags and balls; buildMapImage renders every tile off screen; and paint draws that
 * image under the status bar and a state overlay. A GameLoop thread ticks every 50 ms in
 * STATE_INGAME, moving the balls and the player and charging real time against timeLeft until a
 * hit or a timeout calls loseLife. Returning to play must go through setState so that paused time
 * is not charged.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
  /**
   * Game tick thread; clearing running ends run() after the current tick.
   */
  public static class GameLoop extends Thread {
    public boolean running;
    long lastTime;
    private final GameCanvas canvas;

    public GameLoop(GameCanvas gameCanvas) {
      canvas = gameCanvas;
      running = true;
      lastTime = new Date().getTime();
    }

    public void run() {
      while (running) {
        try {
          Thread.sleep(50L);
        } catch (Exception e) {
        }
        // Other states skip the tick entirely, which freezes play while paused or on a message
        // screen.
        if (canvas.state == GameCanvas.STATE_INGAME) {
          boolean dead = false;
          // Each ball is tested before and after its update so a hit is caught either way; after a
          // hit, later balls are still tested but not moved.
          for (int i = 0; i < canvas.balls.size(); i++) {
            Sprite ball = (Sprite) canvas.balls.elementAt(i);
            if (ball.touchesWalker(canvas.player))
              dead = true;
            if (!dead) {
              ball.update();
              if (ball.touchesWalker(canvas.player))
                dead = true;
            }
          }
          if (!dead) {
            canvas.player.move();
            // Real elapsed time is charged, e.g. a tick that took 65 ms removes 65 ms.
            long thisTime = new Date().getTime();
            canvas.timeLeft -= thisTime - lastTime;
            lastTime = thisTime;
            if (canvas.timeLeft <= 0) {
              canvas.timeLeft = 0;
              canvas.loseLife();
            }
          } else {
            canvas.loseLife();
          }
          canvas.repaint();
          canvas.soundTicks++;
        }
      }
    }
  }

  /**
   * Stops the loop and releases each sound; the canvas must not be used afterwards because sounds
   * is left null.
   */
  public void destroy () {
    if (gameLoop != null && gameLoop.running) gameLoop.running = false;
    //Release all sound resources
    for (int X = 0; X < sounds.length; X++)
      if (sounds[X] != null) {
        try {
          if (sounds[X].getState() == Sound.SOUND_PLAYING) sounds[X].stop();
          sounds[X].release();
          sounds[X] = null;
        } catch (Exception ex) {

        }
      }
    sounds = null;
    soundPriorities = null;

    tiles = null;
    cellFlags = null;
    mapImage = null;
    balls.removeAllElements();
    balls = null;
  }

  /**
   * Counts the whole 10-pixel cells that fit beside the 3-pixel margin and under the 32-pixel bar,
   * e.g. a 176x208 screen gives 17 by 17.
   */
  public GameCanvas(ExpansionMIDlet expansionMIDlet) {
    midlet = expansionMIDlet;
    screenWidth = getWidth();
    screenHeight = getHeight();
    playWidth = screenWidth - leftOffset;
    playHeight = screenHeight - topOffset;
    visibleColumns = playWidth / cellWidth;
    visibleRows = playHeight / cellHeight;
    loadSounds();
    resetGame();
  }

  /**
   * Renders the whole map, not only the view, and mapGraphics stays bound to it so tile changes
   * can be drawn in place. It needs the tiles, columnX and rowY that loadLevel sets.
   */
  private void buildMapImage() {
    mapImage = Image.createImage(mapWidth * cellWidth, mapHeight * cellHeight);
    mapGraphics = mapImage.getGraphics();
    for (int X = 0; X < mapWidth; X++)
      for (int Y = 0; Y < mapHeight; Y++) {
        mapGraphics.drawImage(midlet.tileImages[tiles[Y][X]], columnX[X], rowY[Y], 0);
      }
  }

  /**
   * cellFlags is a corner grid one larger than tiles each way; a filled cell adds 1 at its
   * top-left corner, 2 at bottom-left, 4 at bottom-right and 8 at top-right.
   */
  public void markBorder (int row, int column) {
    cellFlags[row][column] += 1;
    cellFlags[row + 1][column] += 2;
    cellFlags[row + 1][column + 1] += 4;
    cellFlags[row][column + 1] += 8;
  }

  public void drawTile (int id, int column, int row) {
    mapGraphics.drawImage(midlet.tileImages[id], columnX[column], rowY[row], 0);
  }

  /**
   * Tiles run from 0 to 6. A tile at 0 or 6 is left as is and that value is returned, while any
   * other tile drops by one, is redrawn and returns 1; reaching 0 clears its corner bits and adds
   * one to cellsLeft.
   */
  public int shrinkTile (int row, int col) {
    if (tiles[row][col] != 6 && tiles[row][col] != 0) {
      tiles[row][col]--;
      if (tiles[row][col] == 0) {
        cellFlags[row][col] &= ~1;
        cellFlags[row + 1][col] &= ~2;
        cellFlags[row + 1][col + 1] &= ~4;
        cellFlags[row][col + 1] &= ~8;
        cellsLeft++;
      }

      playSound(0);
      mapGraphics.drawImage(midlet.tileImages[tiles[row][col]], columnX[col], rowY[row], 0);
      return 1;
    }
    return tiles[row][col];
  }

  /**
   * Adds one point per whole second left, e.g. 42750 ms gives 42; keyPressed rebuilds the map
   * image later.
   */
  public void nextLevel() {
    playSound(2);
    score += timeLeft / 1000;
    if (lives < 5) lives++;
    level = (level + 1) % levelCount;

    leftOffset = 3;
    topOffset = 32;
    loadLevel();
    player = new Walker(this);
    setState(STATE_LEVEL_COMPLETED);
  }

  /**
   * A paused game's loop is stopped before the new loop starts, and the new loop stamps its own
   * start time.
   */
  public void newGame() {
    level = 0;
    player = new Walker(this);
    if (state == STATE_PAUSED) {
      gameLoop.running = false;
      state = STATE_INGAME;
      gameLoop = null;
    }
    resetGame();
    setState(STATE_INGAME);
    gameLoop = new GameLoop(this);
    gameLoop.setPriority(Thread.MAX_PRIORITY);
    gameLoop.start();
  }

  /**
   * Leaves level as the caller set it: the constructor loads the field default, and newGame sets 0
   * first.
   */
  private void resetGame() {
    lives = 3;
    leftOffset = 3;
    topOffset = 32;
    score = 0;
    loadLevel();
    player = new Walker(this);
    buildMapImage();
  }

  /**
   * The resource holds a ball count, five bytes per ball, then width, height, time and percentage
   * bytes, then the tiles packed two per byte. An IOException is only printed.
   */
  private void loadLevel () {
    mapHeight = 0;
    mapWidth = 0;
    tiles = new int[mapWidth][mapHeight];
    balls.removeAllElements();
    String mapName = "/maps/" + level;
    try {
      InputStream levelStream = getClass().getResourceAsStream(mapName);

      //Balls
      byte[] bytes = new byte[5];
      levelStream.read(bytes, 0, 1);
      byte ballCount = bytes[0];
      for (int X = 0; X < ballCount; X++) {
        levelStream.read(bytes, 0, 5);
        // Ball bytes 1 and 2 are doubled before they reach Sprite.
        balls.addElement(new Sprite(1, bytes[0], bytes[1] * 2, bytes[2] * 2, bytes[3], bytes[4], this));
      }

      //Stats
      levelStream.read(bytes, 0, 4);
      mapWidth = bytes[0];
      mapHeight = bytes[1];
      // Unsigned count of 5-second units, e.g. 24 gives 120000 ms.
      timeLeft = bytes[2];
      if (timeLeft < 0) timeLeft += 256;
      timeLeft = timeLeft * 5000;

      cellsLeft = bytes[3];
      int totalCells;
      lastColumn = mapWidth - 1;
      lastRow = mapHeight - 1;
      tiles = new int[mapHeight][mapWidth];
      cellFlags = new byte[mapHeight + 1][mapWidth + 1];

      totalCells = mapWidth * mapHeight;

      // The percentage becomes a cell count, e.g. 75 of 600 cells gives 450, and each non-empty
      // tile read below is then subtracted from it.
      cellsLeft = (cellsLeft * totalCells / 100);

      centerX = visibleColumns / 2;
      // rightEdge is mapWidth minus the visible columns to the right of centre, e.g. 17 visible on
      // a 30-wide map gives 30 - 8 = 22.
      rightEdge = mapWidth - (visibleColumns - centerX - 1);
      centerY = visibleRows / 2;
      bottomEdge = mapHeight - (visibleRows - centerY - 1);

      columnX = new int[mapWidth];
      rowY = new int[mapHeight];
      for (int X = 1; X < mapWidth; X++)
        columnX[X] = columnX[X - 1] + cellWidth;
      for (int Y = 1; Y < mapHeight; Y++)
        rowY[Y] = rowY[Y - 1] + cellHeight;
      int byteData = 0;
      int X = 0;
      int event;
      // Cells are row-major, two per byte: the byte is read at each even index, and at the next
      // odd index its low nibble fills that cell and its high nibble fills the one before, e.g.
      // 0x35 gives 3 then 5.
      for (; X < totalCells; X++) {
        if (X % 2 == 0) {
          levelStream.read(bytes, 0, 1);
          event = bytes[0];
          if (event < 0) event += 256;
          byteData = event;
        } else {
          int row, col;
          row = X / mapWidth;
          col = X - (row * mapWidth);
          event = byteData >> 0 & 15;
          tiles[row][col] = event;
          if (tiles[row][col] > 0) {
            markBorder(row, col);
            cellsLeft--;
          }
          row = (X - 1) / mapWidth;
          col = (X - 1) - (row * mapWidth);
          event = byteData >> 4 & 15;
          tiles[row][col] = event;
          if (tiles[row][col] > 0) {
            markBorder(row, col);
            cellsLeft--;
          }
        }
      }
      // An odd cell count leaves the last cell unfilled by the loop, so another byte is read and
      // its high nibble is used for that cell.
      if (X % 2 != 0) {
        levelStream.read(bytes, 0, 1);
        event = bytes[0];
        if (event < 0) event += 256;

        int row, col;
        row = (X - 1) / mapWidth;
        col = (X - 1) - (row * mapWidth);
        event = event >> 4 & 15;
        tiles[row][col] = event;
        if (tiles[row][col] > 0) {
          markBorder(row, col);
        }
      }
      levelStream.close();

    } catch (IOException ioex) {
      System.out.println("readCurrentMap(): " + ioex);
    }
  }

  /**
   * Draws the map first, then frame-coloured bars over the status band and the margins so only the
   * visible cells show.
   */
  public void paint(Graphics g) {
    g.drawImage(mapImage, leftOffset, topOffset, 0);

    g.setColor(0xD99300);

    //Frame around the map filled
    g.fillRect(0, 0, screenWidth, 32);
    if (mapWidth * cellWidth + leftOffset < screenWidth)
      g.fillRect(visibleColumns * cellWidth + 3, 0, screenWidth - visibleColumns * cellWidth, screenHeight);
    g.fillRect(0, 0, leftOffset, screenHeight);
    if (mapHeight * cellHeight + topOffset < screenHeight)
      g.fillRect(0, visibleRows * cellHeight + 32, screenWidth, screenHeight - visibleRows * cellHeight);
    // Errors while drawing sprites are swallowed so the status bar still draws.
    if (state == STATE_INGAME) {
      try {
        player.paint(g);
        for (int X = 0; X < balls.size(); X++)
          ((Sprite) balls.elementAt(X)).paint(g);
      } catch (Exception ex) {}
    } else if (state == STATE_LIFE_LOST) {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(0xFFCE6B);
      g.fillRect(18, 60, 136, 104);
      g.setColor(0);
      g.drawRect(19, 61, 133, 101);
      g.drawString("Score: " + score, 40, 125, Graphics.BOTTOM | Graphics.LEFT);
      g.setColor(0xFF0000);
      g.drawString("You lose one life", 24, 89, Graphics.BOTTOM | Graphics.LEFT);
    } else if (state == STATE_LEVEL_COMPLETED) {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(0xFFCE6B);
      g.fillRect(18, 60, 136, 104);
      g.setColor(0);
      g.drawRect(19, 61, 133, 101);
      g.drawString("Score: " + score, 40, 120, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString("Next level: " + (level + 1), 40, 140, Graphics.BOTTOM | Graphics.LEFT);
      g.setColor(0xFF0000);
      g.drawString("Level completed", 27, 89, Graphics.BOTTOM | Graphics.LEFT);
    } else if (state == STATE_GAMEOVER) {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(0xFFCE6B);
      g.fillRect(18, 60, 136, 104);
      g.setColor(0);
      g.drawRect(19, 61, 133, 101);
      g.drawString("Score: " + score, 40, 125, Graphics.BOTTOM | Graphics.LEFT);
      g.setColor(0xFF0000);
      g.drawString("GAME OVER", 48, 89, Graphics.BOTTOM | Graphics.LEFT);
    }

    //Status bar
    g.drawImage(midlet.statusImage, 0, 0, 0);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    g.setColor(0);

    // Cells left
    g.drawString("" + cellsLeft, 128, 17, Graphics.BOTTOM | Graphics.LEFT);

    // Lives
    g.drawString("" + lives, 27, 17, Graphics.BOTTOM | Graphics.LEFT);

    // Time left
    int minutes = timeLeft / 60000;
    // No zero padding, e.g. 125000 ms shows as 2:5.
    g.drawString("" + minutes + ":" + ((timeLeft - minutes * 60000) / 1000), 67, 17,
      Graphics.BOTTOM | Graphics.LEFT);

  }

  /**
   * Unlike shrinkTile, leaves cellFlags, cellsLeft and sound alone; col*cellWidth matches
   * columnX[col].
   */
  public void growTile(int row, int col) {
    if (tiles[row][col] < 6) {
      tiles[row][col]++;
      mapGraphics.drawImage(midlet.tileImages[tiles[row][col]], col * cellWidth, row * cellHeight, 0);
    }
  }

  /**
   * With lives left, adds 11 s (a timeout restarts at 0:11) and then waits on the life-lost screen
   * for a key.
   */
  public void loseLife() {
    lives--;
    if (lives > 0) {
      timeLeft += 11000;
      leftOffset = 3;
      topOffset = 32;
      player.reset();
      setState(STATE_LIFE_LOST);
      playSound(3);
      // Vibration uses the same settings bit that gates playSound.
      if ((midlet.settings[0] & ExpansionMIDlet.bitMasks[0]) != 0) { //Vibrate
        try {
          DeviceControl.startVibra(100, 200L);
        } catch (Exception e){}
      }
    } else {
      // Out of lives: a score above the table's lowest goes to name entry, otherwise the game-over
      // box shows; both paths stop the loop.
      if (score > midlet.highscoreCanvas.getLowestScore()) {
        playSound(4);
        state = STATE_NO_GAME;
        gameLoop.running = false;
        balls.removeAllElements();
        midlet.display.setCurrent(new HighscoreForm(midlet, score));
        return;
      }
      playSound(5);
      setState(STATE_GAMEOVER);
      gameLoop.running = false;
      balls.removeAllElements();

      // Sleep a bit
      try {
        // Blocks the calling thread for 3 s, keeping the game-over box up before the menu returns.
        Thread.sleep(3000);
      } catch(Exception ex) {}
      state = STATE_NO_GAME;

      midlet.mainMenu.refreshCommands();
      midlet.display.setCurrent(midlet.mainMenu);
    }
  }

  /**
   * Entering play restamps lastTime so that time spent paused or on a message screen is not
   * charged.
   */
  public void setState (int newState) {
    state = newState;
    if (state == STATE_INGAME && gameLoop != null) gameLoop.lastTime = new Date().getTime(); //Update lastTime to start count time left
    repaint();
  }

  public void resume () {
    if (state == STATE_PAUSED) setState(STATE_INGAME);
  }

  /**
   * Only a game in play becomes paused, yet the menu opens from any state; refreshCommands reads
   * the state to decide on Back To Game.
   */
  public void pauseGame () {
    if (state == STATE_INGAME) setState(STATE_PAUSED);
    midlet.mainMenu.refreshCommands();
    midlet.display.setCurrent(midlet.mainMenu);
  }

  /**
   * Any key release sends direction 0, whatever key was held.
   */
  protected void keyReleased(int key) {
    if (state == STATE_INGAME) {
      player.setDirection((byte) 0);
    }
  }

  /**
   * The digits match the help text: 2, 8, 4 and 6 move straight, 1, 3, 7 and 9 move diagonally,
   * and 0 pauses; other keys do nothing.
   */
  protected void keyPressed(int key) {
    if (state == STATE_INGAME) {
      switch (key) {
        case '2':
          player.setDirection((byte) 5);
          break;
        case '8':
          player.setDirection((byte) 7);
          break;
        case '4':
          player.setDirection((byte) 3);
          break;
        case '6':
          player.setDirection((byte) 6);
          break;
        case '1':
          player.setDirection((byte) 8);
          break;
        case '3':
          player.setDirection((byte) 1);
          break;
        case '7':
          player.setDirection((byte) 4);
          break;
        case '9':
          player.setDirection((byte) 2);
          break;
        case '0':
          pauseGame();
          break;
      }

    } else if (state == STATE_LIFE_LOST) {
      if (key == '0') pauseGame();
        else setState (STATE_INGAME);
    } else if (state == STATE_LEVEL_COMPLETED) {
      if (key == '0') pauseGame();
        else {
          // nextLevel loaded the tiles without rendering them, so the image is rebuilt before play
          // resumes.
          buildMapImage();
          setState(STATE_INGAME);
        } 
    }
  }

  /**
   * Slot i holds /mid/i.ott, and that index is the effect number passed to playSound.
   */
  private void loadSounds() {
    for (int X = 0; X < sounds.length; X++)
      sounds[X] = new Sound(readResource(X + ".ott").toByteArray(), Sound.FORMAT_TONE);
  }

  /**
   * Skipped when the sound bit is off. A higher index always cuts in, but an equal or lower one is
   * dropped until soundTicks exceeds the current effect's priority; e.g. effect 4 blocks effect 0
   * until then, but effect 5 plays at once.
   */
  public void playSound(int index) {
    if ((midlet.settings[0] & ExpansionMIDlet.bitMasks[0]) == 0) return;
    
    //Not finished current effect
    if (soundPriorities[currentSound] >= soundTicks && index <= currentSound) return;
    
    try {
      if (sounds[currentSound].getState() == Sound.SOUND_PLAYING) sounds[currentSound].stop();
      currentSound = index;
      sounds[currentSound].play(1);
      soundTicks = 0;
    } catch (Exception playSoundEx) {
      soundTicks = 0;
    }
  }

  /**
   * Copies the resource byte by byte; on failure it returns what was read so far, possibly
   * nothing.
   */
  public ByteArrayOutputStream readResource(String toneName) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      InputStream soundStream = getClass().getResourceAsStream("/mid/" + toneName);
      byte[] buffer = new byte[1];
      while (soundStream.read(buffer, 0, 1) != -1) {
        stream.write(buffer[0]);
      }
      soundStream.close();
    } catch (Exception e) { System.out.println("Reading music failed"); }
    return stream;
  }

  /**
   * Read by the game loop and by MainMenu, which uses it to decide on Back To Game.
   */
  int state = STATE_NO_GAME;

  public static final int STATE_INGAME = 0;
  public static final int STATE_PAUSED = 1;
  public static final int STATE_LIFE_LOST = 2;
  public static final int STATE_LEVEL_COMPLETED = 3;
  public static final int STATE_NO_GAME = 4;
  public static final int STATE_GAMEOVER = 5;

  int centerX = 0;
  int rightEdge = 0;
  int centerY = 0;
  int bottomEdge = 0;
  int lineX = 0;
  int lineY = 0;
  int columnX[] = new int[0];
  int rowY[] = new int[0];

  int screenWidth = 0;
  int screenHeight = 0;
  int playWidth = 0;
  int playHeight = 0;
  int cellWidth = 10;
  int cellHeight = 10;
  /**
   * Screen position of the map image; reset for every level and every lost life.
   */
  int leftOffset = 3;
  int topOffset = 32;

  int visibleColumns = 0;
  int visibleRows = 0;

  int mapWidth = 0;
  int lastColumn = 0;
  int mapHeight = 0;
  int lastRow = 0;

  /**
   * level wraps after levelCount levels; the default of 3 is what the constructor loads.
   */
  int levelCount = 20;
  int level = 3;
  int cellsLeft = 0;
  byte lives = 3;
  /**
   * Milliseconds left on the level clock.
   */
  int timeLeft = 60000;
  int score = 0;

  /**
   * tiles is indexed [row][column], with values 0 to 6.
   */
  int[][] tiles = new int[mapHeight][mapWidth];
  byte[][] cellFlags = new byte[mapHeight + 1][mapWidth + 1];

  Image mapImage = null;
  Graphics mapGraphics = null;

  Vector balls = new Vector();
  Walker player = null;

  GameLoop gameLoop;
  ExpansionMIDlet midlet;

  Sound[] sounds = new Sound[6];

  // Ticks each sound plays before an equal or lower sound may cut it off
  int[] soundPriorities = {0, 0, 3, 3, 4, 4};

  /**
   * Game ticks since currentSound, the last effect index started, began playing.
   */
  int soundTicks = 0;
  int currentSound = 0;
}
