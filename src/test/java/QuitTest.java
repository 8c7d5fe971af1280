/*
 * Checks that pauseApp stops the game loop and returns to the menu. It then checks that startApp
 * builds a new menu and board with nothing to resume, and that Exit stops the loop and ends the
 * MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The phone pausing the MIDlet, and Exit; the last tests to run, as Exit ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitTest {

  private final ExpansionMIDlet midlet = Phone.midlet();

  @Test
  public void pauseAppRestoresTheMenuAndStartAppLoadsAgain() throws Exception {
    GameCanvas board = Phone.newGame();
    MainMenu menu = midlet.mainMenu;
    midlet.pauseApp();
    assertFalse(board.gameLoop.running);
    Phone.shown(MainMenu.class);

    midlet.startApp();
    // Compared with the saved menu, since the old one stays current until the reload replaces it.
    Phone.waitFor("the new main menu", () -> midlet.display.getCurrent() == midlet.mainMenu && midlet.mainMenu != menu);
    assertNotSame(board, midlet.board);
    assertFalse(Phone.commands(midlet.mainMenu).contains("Back To Game"));
  }

  @Test
  public void theExitCommandEndsTheMidlet() {
    GameCanvas board = Phone.newGame();
    // Paused first, so Exit is taken from the main menu while a game is in progress.
    board.keyPressed('0');
    Phone.choose(midlet.mainMenu.exitCommand);
    assertFalse(board.gameLoop.running);
    Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
