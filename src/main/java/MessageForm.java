/*
 * Text screen with a Back command that returns to the main menu; a null message leaves the form
 * empty for subclasses to fill.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MessageForm extends Form implements CommandListener {

  public MessageForm (ExpansionMIDlet expansionMIDlet, String formCaption, String message) {
    super(formCaption);
    midlet = expansionMIDlet;
    if (message != null) append(message);
    addCommand(backCommand);
    setCommandListener(this);
  }

  public void commandAction(Command cmd, Displayable disp) {
    if (cmd == backCommand) {
      // Commands are refreshed first because the game state may have changed since the menu was
      // built.
      midlet.mainMenu.refreshCommands();
      midlet.display.setCurrent(midlet.mainMenu);
    }
  }

  public ExpansionMIDlet midlet;

  public final Command backCommand = new Command("Back", Command.BACK, 1);
}
