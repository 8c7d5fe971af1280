import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: ExpansionMIDlet started once in MicroEmulator,
 * headless, with the attributes of the jar's manifest, and shared by all tests.
 */
class Phone {

  private static ExpansionMIDlet midlet;

  static synchronized ExpansionMIDlet midlet() {
    if (midlet == null) {
      // The system class loader lets the cast below see the same ExpansionMIDlet class. Memory
      // storage leaves no records behind after the run. The manifest supplies attributes such as
      // MIDlet-Version.
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
        "--propertiesjad", System.getProperty("midlet.manifest"), "ExpansionMIDlet"});
      // The MIDlet may not be current yet when main returns.
      waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof ExpansionMIDlet);
      midlet = (ExpansionMIDlet) MIDletBridge.getCurrentMIDlet();
      shown(MainMenu.class);
    }
    return midlet;
  }

  /** Polls until done, failing after a generous deadline. */
  static void waitFor(String what, BooleanSupplier done) {
    long deadline = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      // Fails after 60 seconds instead of hanging the build.
      assertTrue("waited too long for " + what, System.currentTimeMillis() < deadline);
      try {
        Thread.sleep(2);
      } catch (InterruptedException ex) {
        // An interrupted wait counts as a failed test.
        throw new AssertionError(ex);
      }
    }
  }

  /** Waits until the display shows a screen of that type, for setCurrent is carried out later. */
  static <T> T shown(Class<T> type) {
    waitFor("a " + type.getName(), () -> type.isInstance(midlet.display.getCurrent()));
    return type.cast(midlet.display.getCurrent());
  }

  static void choose(Command command) {
    // Always goes to the main menu's listener, so only main-menu commands work here.
    midlet.mainMenu.commandAction(command, midlet.mainMenu);
  }

  static GameCanvas newGame() {
    // midlet() starts the phone if this is the first call.
    choose(midlet().mainMenu.newGameCommand);
    return shown(GameCanvas.class);
  }

  /** Holds a key on the board until the game has done what is asked. */
  static void hold(GameCanvas board, char key, BooleanSupplier until) {
    // The key stays down until the condition holds, so one call can cover many cells.
    board.keyPressed(key);
    waitFor("key " + key, until);
    board.keyReleased(key);
  }

  /** Leaves the top border at column 2 or more, then walks back over the trail. */
  static void crossOwnTrail(GameCanvas board) {
    hold(board, '6', () -> board.player.curX >= 2);
    // The game may end on the way down, so the state is checked as well as the row.
    hold(board, '8', () -> board.player.curY >= 3 || board.state != GameCanvas.STATE_INGAME);
    // Walking back up crosses the trail, which loses a life.
    if (board.state == GameCanvas.STATE_INGAME)
      hold(board, '2', () -> board.state != GameCanvas.STATE_INGAME);
  }

  /** The labels of the commands a screen offers. */
  static List<String> commands(Displayable screen) throws Exception {
    // getCommands is not public on Displayable, so it is reached by reflection.
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    List<String> labels = new ArrayList<String>();
    for (Object command : (Vector<?>) getCommands.invoke(screen))
      labels.add(((Command) command).getLabel());
    return labels;
  }
}
