/*
 * Drives the shared MIDlet through its main menu and checks each screen it opens. Saved settings
 * and high scores are read straight from the record stores to confirm what was written. The tests
 * run in name order on the one emulator, and each ends back on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.jar.Manifest;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.sound.Sound;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, and the screens the main menu opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  /**
   * Started once by Phone and shared with the other test classes, so state left by one test
   * carries into the next.
   */
  private final ExpansionMIDlet midlet = Phone.midlet();

  /**
   * Opens an existing store, failing if it is absent, and returns the record whose id the
   * unfiltered, unsorted enumeration yields first.
   */
  private static byte[] record(String store) throws Exception {
    RecordStore recordStore = RecordStore.openRecordStore(store, false);
    byte[] record = recordStore.getRecord(recordStore.enumerateRecords(null, null, true).nextRecordId());
    recordStore.closeRecordStore();
    return record;
  }

  private static int score(int place) throws Exception {
    byte[] record = record("Hsc" + place);
    // Each byte holds its unsigned value minus 128, so adding 0x80 restores 0 to 255 before the
    // four are joined high byte first; bytes -128, -128, -127, -118 give 256 + 10 = 266.
    return ((record[0] + 0x80) << 24) | ((record[1] + 0x80) << 16) | ((record[2] + 0x80) << 8) | (record[3] + 0x80);
  }

  private static String name(int place) throws Exception {
    return new String(record("Hsn" + place));
  }

  @Test
  public void helpAndAboutOpenTheirTextAndGoBack() throws Exception {
    // This is the same manifest Phone hands the emulator, so the About text must carry the version
    // the MIDlet was started with.
    String version = new Manifest(new FileInputStream(System.getProperty("midlet.manifest")))
      .getMainAttributes().getValue("MIDlet-Version");
    Phone.choose(midlet.mainMenu.helpCommand);
    MessageForm help = Phone.shown(MessageForm.class);
    assertEquals("Help", help.getTitle());
    help.commandAction(help.backCommand, help);
    Phone.shown(MainMenu.class);

    Phone.choose(midlet.mainMenu.aboutCommand);
    MessageForm about = Phone.shown(MessageForm.class);
    assertTrue(((StringItem) about.get(0)).getText().startsWith("Expansion Ver. " + version + ".\n"));
    about.commandAction(about.backCommand, about);
    Phone.shown(MainMenu.class);
  }

  @Test
  public void loadingEndsOnTheMainMenu() throws Exception {
    Phone.shown(MainMenu.class);
    // Compared as a list, so the labels must appear in exactly this order.
    assertEquals(Arrays.asList("New Game", "Settings", "Top Scores", "Help", "About", "Exit"),
      Phone.commands(midlet.mainMenu));
  }

  @Test
  public void soundSettingIsSavedReadBackAndObeyed() throws Exception {
    // Built directly and never shown, only to reach its sound players.
    GameCanvas board = new GameCanvas(midlet);
    Phone.choose(midlet.mainMenu.settingsCommand);
    SettingsForm settings = Phone.shown(SettingsForm.class);
    ChoiceGroup sound = (ChoiceGroup) settings.get(0);
    // Clearing the first choice turns sound off, and Back saves it as byte 0 of the Set record.
    sound.setSelectedIndex(0, false);
    settings.commandAction(settings.backCommand, settings);
    Phone.shown(MainMenu.class);
    assertEquals(0, record("Set")[0]);
    board.playSound(1);
    assertFalse(board.sounds[1].getState() == Sound.SOUND_PLAYING);

    // A junk value in memory: the new form must go by the saved 0 and write it back over the 7.
    midlet.settings[0] = 7;
    assertFalse(((ChoiceGroup) new SettingsForm(midlet).get(0)).isSelected(0));
    assertEquals(0, midlet.settings[0]);

    sound.setSelectedIndex(0, true);
    settings.commandAction(settings.backCommand, settings);
    assertEquals(1, record("Set")[0]);
    board.playSound(1);
    assertTrue(board.sounds[1].getState() == Sound.SOUND_PLAYING);
  }

  @Test
  public void topScoresTakeANewHighScoreInItsPlace() throws Exception {
    int best = score(0);
    String bestName = name(0);
    int second = score(1);
    GameCanvas board = Phone.newGame();
    // One life and a score just above the best, so crossing the trail ends the game and the score
    // must take first place.
    board.lives = 1;
    board.score = best + 10;
    Phone.crossOwnTrail(board);
    HighscoreForm form = Phone.shown(HighscoreForm.class);
    form.nameField.setString("Ann");
    form.commandAction(form.okCommand, form);
    assertEquals(midlet.highscoreCanvas, Phone.shown(HighscoreCanvas.class));
    assertEquals(best + 10, score(0));
    assertEquals("Ann", name(0));
    // Every older entry moves down one place.
    assertEquals(best, score(1));
    assertEquals(bestName, name(1));
    assertEquals(second, score(2));
    // A freshly built canvas reads the stored table and reports the old second score, now in place
    // 2, as the lowest.
    assertEquals(second, new HighscoreCanvas(midlet).getLowestScore());
  }
}
