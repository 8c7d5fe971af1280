/*
 * Name-entry screen for a qualifying score: on Ok it files the typed name, up to 10 characters,
 * with the score in the high score canvas and then shows that canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class HighscoreForm extends Form implements CommandListener {

  Command okCommand = new Command("Ok", Command.OK, 1);
  TextField nameField = new TextField("", "", 10, TextField.ANY);
  int score = 0;
  ExpansionMIDlet midlet;

  public HighscoreForm (ExpansionMIDlet expansionMIDlet, int score) {
    super("Highscore");
    this.midlet = expansionMIDlet;
    this.score = score;
    append("Enter your name:\n");
    append(nameField);
    addCommand(okCommand);
    setCommandListener(this);
  }

  /**
   * The command and listener are removed first, so a repeated press cannot file the score twice.
   */
  public void commandAction(Command cmd, Displayable disp) {
    if (cmd == okCommand) {
      removeCommand(okCommand);
      setCommandListener(null);
      midlet.highscoreCanvas.addScore(nameField.getString(), score);
      midlet.display.setCurrent(midlet.highscoreCanvas);
    }
  }
}
