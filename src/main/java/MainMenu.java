/*
 * Main menu canvas: it draws the logo and sends its commands to the game board and to the help,
 * about, settings and score screens. Its command set depends on the board's state, so each screen
 * that returns here calls refreshCommands first, and the board must exist before that.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MainMenu extends Canvas implements CommandListener {

  public void onShow() {
    refreshCommands();
    midlet.display.setCurrent(this);
  }

  public MainMenu (ExpansionMIDlet expansionMIDlet) {
    midlet = expansionMIDlet;
    setCommandListener(this);
  }

  /**
   * Removing every command and then re-adding them keeps the order fixed and adds Back To Game
   * only while a game exists; MIDP ignores the removal of a command that is not present.
   */
  public void refreshCommands() {
    clearCommands();
    addCommands();
  }

  /**
   * Only the logo image is drawn; the commands provide the menu entries.
   */
  public void paint(Graphics g) {
    g.drawImage(midlet.logoImage, 0, 0, 0);
  }

  private void clearCommands() {
    removeCommand(backToGameCommand);
    removeCommand(newGameCommand);
    removeCommand(settingsCommand);
    removeCommand(topScoresCommand);
    removeCommand(helpCommand);
    removeCommand(aboutCommand);
    removeCommand(exitCommand);
  }

  public void addCommands() {
    // Back To Game is offered in any state except STATE_NO_GAME, including the lost-life and
    // level-complete screens.
    if (midlet.board.state != GameCanvas.STATE_NO_GAME)
      addCommand(backToGameCommand);
    addCommand(newGameCommand);
    addCommand(settingsCommand);
    addCommand(topScoresCommand);
    addCommand(helpCommand);
    addCommand(aboutCommand);
    addCommand(exitCommand);
  }

  public void commandAction(Command cmd, Displayable disp) {
    if (cmd == exitCommand) {
      try {
        // destroyApp is called directly, and any exception it throws is only printed.
        midlet.destroyApp(true);
      } catch(Exception ex) {
        System.out.println(ex);
      }
    } else if (cmd == newGameCommand) {
      // newGame starts a fresh loop and resets lives and score, even when a game is paused.
      midlet.board.newGame();
      midlet.display.setCurrent(midlet.board);
    } else if (cmd == backToGameCommand) {
      // resume changes only a paused game; a message screen stays up until a key is pressed.
      midlet.board.resume();
      midlet.display.setCurrent(midlet.board);
    } else if (cmd == helpCommand) {
      midlet.display.setCurrent(new MessageForm(midlet, "Help", 
        "Control the red ball with keys:\n" + 
        "2: Up\n" + 
        "4: Left\n" + 
        "6: Right\n" + 
        "8: Down\n" + 
        "1: Up-left\n" + 
        "3: Up-right\n" + 
        "7: Down-left\n" + 
        "9: Down-right\n" + 
        "0: Pause\n" + 
        "Recover lost territory by creating a line delineating your borders from the enemy\u2019s (CPU). The CPU has posted guards that are trying to find you. If these guards - the blue balls - touch you or the line you are creating you will die. When you have completed your line, the territory recovered will turn green. If you do not protect your territory the guards will start recuperating the land you have gained. To protect yourself you must fortify your borders by passing over the territory 5 times until it turns dark blue. It is now permanent. Recover a certain percentage of territory, to beat the level. Beat all 20 levels if you can!"
      ));
    } else if (cmd == aboutCommand) {
      // The version comes from the MIDlet-Version application property.
      midlet.display.setCurrent(new MessageForm(midlet, "About", "Expansion Ver. " +
        midlet.getAppProperty("MIDlet-Version") + ".\n" +
        "Expansion is a product of Sample Games Studio Co. (SGS Co.)\n" +
        "For more information go to www.sample-games.example\n" +
        "\u00A9 Sample Games Studio Co. 2003\n" +
        "www.partner-studio.example\n" +
        "All Rights Reserved."
      ));
    } else if (cmd == settingsCommand) {
      // The settings form and score canvas are the single instances built during loading.
      midlet.display.setCurrent(midlet.settingsForm);
    } else if (cmd == topScoresCommand) {
      midlet.display.setCurrent(midlet.highscoreCanvas);
    }
  }

  /**
   * All commands share priority 2; only Exit uses the EXIT type.
   */
  public Command exitCommand = new Command("Exit", Command.EXIT, 2);

  public Command backToGameCommand = new Command("Back To Game", Command.ITEM, 2);

  public Command newGameCommand = new Command("New Game", Command.ITEM, 2);

  public Command settingsCommand = new Command("Settings", Command.ITEM, 2);

  public Command topScoresCommand = new Command("Top Scores", Command.ITEM, 2);

  public Command helpCommand = new Command("Help", Command.ITEM, 2);

  public Command aboutCommand = new Command("About", Command.ITEM, 2);

  public ExpansionMIDlet midlet;


}
