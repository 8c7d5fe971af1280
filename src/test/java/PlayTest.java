/*
 * Plays real games on the shared MIDlet by pressing keys on the board and polling its fields. Key
 * 6 walks right, 8 down and 2 up, 0 pauses, and 5 carries on after a lost life or a finished
 * level. The capture helper walks a trail from the top border to the bottom one and waits for the
 * fill, and several tests build on it. On map zero the border cells hold 6, captured land 1 and
 * free cells 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** New Game, moving, capturing, fortify and erosion, lives, levels and pause. */
public class PlayTest {

  /**
   * Shared through Phone, so each test starts its own New Game from whatever screen the last one
   * left.
   */
  private final ExpansionMIDlet midlet = Phone.midlet();

  private GameCanvas board;

  /**
   * Pauses a game that is still running so its guards and clock stop before the next test; games
   * that ended or stopped on another screen are left as they are.
   */
  @After
  public void leaveTheGame() {
    if (board.state == GameCanvas.STATE_INGAME) board.keyPressed('0');
  }

  /** Walks the top border to column 4 or more, then down to the bottom once the guard is well to the right. */
  private int capture() {
    Phone.hold(board, '6', () -> board.player.curX >= 4);
    // Read back, as the key may be held a cell or more past 4.
    int column = board.player.curX;
    Sprite guard = (Sprite) board.balls.elementAt(0);
    // The trail runs down this column, and a guard touching it would cost a life, so the walk
    // waits until the guard is six columns clear.
    Phone.waitFor("the guard to be far", () -> guard.cellX[0] >= column + 6);
    Walker player = board.player;
    Phone.hold(board, '8', () -> player.curY == board.lastRow);
    // The trail's marks clear once the enclosed side is filled.
    Phone.waitFor("the fill", () -> player.markCount == 0);
    return column;
  }

  @Test
  public void newGameLoadsMapZeroAndTheGuardsMove() {
    board = Phone.newGame();
    assertEquals(GameCanvas.STATE_INGAME, board.state);
    assertEquals(0, board.level);
    assertEquals(17, board.mapWidth);
    assertEquals(18, board.mapHeight);
    assertEquals(1, board.balls.size());
    // Held share of 65 percent less the 66 border cells: 65 * 306 / 100 = 198 by integer division,
    // minus 66 gives 132.
    assertEquals(65 * 17 * 18 / 100 - (2 * 17 + 2 * 16), board.cellsLeft);
    assertEquals(3, board.lives);
    assertEquals(0, board.player.curX + board.player.curY);
    Sprite guard = (Sprite) board.balls.elementAt(0);
    int x = guard.x;
    Phone.waitFor("the guard to move", () -> guard.x != x);
  }

  @Test
  public void returningToHeldLandFillsWhatNoGuardReaches() {
    board = Phone.newGame();
    int cellsLeft = board.cellsLeft;
    int column = capture();
    board.keyPressed('0');
    assertEquals(GameCanvas.STATE_PAUSED, board.state);
    assertEquals(3, board.lives);
    // Columns up to and including the trail column become 1; everything to the right, on the
    // guard's side, stays 0.
    for (int row = 1; row < board.lastRow; row++)
      for (int col = 1; col < board.lastColumn; col++)
        assertEquals(col <= column ? 1 : 0, board.tiles[row][col]);
    // Each filled column has 16 interior rows; column 4 takes 64 cells and scores 64 / 10 = 6.
    assertEquals(cellsLeft - column * 16, board.cellsLeft);
    assertEquals(column * 16 / 10, board.score);
  }

  @Test
  public void walkingFortifiesHeldLandAndGuardsWearItDown() {
    board = Phone.newGame();
    int column = capture();
    int cellsLeft = board.cellsLeft;
    Phone.hold(board, '2', () -> board.player.curY <= 12);
    // Walking up the captured column raises the cells passed from 1 to 2, while the top border
    // keeps 6.
    assertEquals(2, board.tiles[16][column]);
    assertEquals(2, board.tiles[13][column]);
    assertEquals(6, board.tiles[0][column]);
    // Waits until a guard wears some held cell to 0, which hands it back to cellsLeft; pausing
    // next freezes the count.
    Phone.waitFor("a cell worn to 0", () -> board.cellsLeft > cellsLeft);
    board.keyPressed('0');
    int worn = 0;
    // Borders never wear, and each worn cell inside the captured area must be counted back exactly
    // once in cellsLeft.
    for (int row = 0; row <= board.lastRow; row++)
      for (int col = 0; col <= board.lastColumn; col++)
        if (row == 0 || col == 0 || row == board.lastRow || col == board.lastColumn)
          assertEquals(6, board.tiles[row][col]);
        else if (col <= column && board.tiles[row][col] == 0)
          worn++;
    assertTrue(worn > 0);
    assertEquals(cellsLeft + worn, board.cellsLeft);
  }

  @Test
  public void losingLivesEndsInGameOverAndTheMenu() throws Exception {
    board = Phone.newGame();
    Phone.crossOwnTrail(board);
    assertEquals(GameCanvas.STATE_LIFE_LOST, board.state);
    assertEquals(2, board.lives);
    // Losing a life puts the player back at the corner with no trail marks.
    assertEquals(0, board.player.curX + board.player.curY + board.player.markCount);
    board.keyPressed('5');
    assertEquals(GameCanvas.STATE_INGAME, board.state);

    // With one life, the next touch ends the game.
    board.lives = 1;
    Phone.hold(board, '6', () -> board.player.curX >= 8);
    Phone.hold(board, '8', () -> board.player.curY >= 8 || board.state != GameCanvas.STATE_INGAME);
    // The player stops in mid-field with the trail still open, and the test waits for a guard to
    // run into it.
    Phone.waitFor("a guard to touch the trail", () -> board.state != GameCanvas.STATE_INGAME);
    assertEquals(GameCanvas.STATE_GAMEOVER, board.state);
    Phone.shown(MainMenu.class);
    // Once the menu shows, the board holds no game and nothing is left to resume.
    assertEquals(GameCanvas.STATE_NO_GAME, board.state);
    assertEquals(false, Phone.commands(midlet.mainMenu).contains("Back To Game"));
  }

  @Test
  public void completingALevelLoadsTheNextMapOnAKey() {
    board = Phone.newGame();
    // One cell left, so this single capture finishes the level.
    board.cellsLeft = 1;
    capture();
    assertEquals(GameCanvas.STATE_LEVEL_COMPLETED, board.state);
    assertEquals(1, board.level);
    assertEquals(4, board.lives);
    // The score must end far above the few points the capture alone gives.
    assertTrue(board.score > 250);
    board.keyPressed('5');
    assertEquals(GameCanvas.STATE_INGAME, board.state);
    // Map one holds 66 percent: 20196 / 100 = 201, minus 66 gives 135; the interior is cleared and
    // the player starts at the corner.
    assertEquals(66 * 17 * 18 / 100 - (2 * 17 + 2 * 16), board.cellsLeft);
    assertEquals(0, board.tiles[1][1]);
    assertEquals(0, board.player.curX + board.player.curY);
  }

  @Test
  public void keyZeroPausesAndBackToGameResumes() throws Exception {
    board = Phone.newGame();
    board.keyPressed('0');
    assertEquals(GameCanvas.STATE_PAUSED, board.state);
    Phone.shown(MainMenu.class);
    assertTrue(Phone.commands(midlet.mainMenu).contains("Back To Game"));
    // The clock must run again after Back To Game, which shows that the game itself resumed and
    // not just its screen.
    int timeLeft = board.timeLeft;
    Phone.choose(midlet.mainMenu.backToGameCommand);
    assertEquals(GameCanvas.STATE_INGAME, board.state);
    Phone.shown(GameCanvas.class);
    Phone.waitFor("the clock", () -> board.timeLeft < timeLeft);
  }
}
