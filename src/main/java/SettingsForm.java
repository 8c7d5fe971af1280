/*
 * Settings screen backed by the record store "Set", which holds the first byte of midlet.settings.
 * The constructor loads or seeds that record and ticks one box per bit. Back rebuilds the byte
 * from the boxes, saves it, and then returns to the menu through MessageForm.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public class SettingsForm extends MessageForm {

  private final String recordStoreName = "Set";

  public SettingsForm(ExpansionMIDlet expansionMIDlet) {
    super(expansionMIDlet, "Settings", null);
    try {
      RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
      // An empty store is seeded with the current settings byte; otherwise the first enumerated
      // record overwrites the settings array from offset 0. Any failure leaves the default
      // selections.
      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(expansionMIDlet.settings, 0, 1);
      else
        recordStore.getRecord(recordStore.enumerateRecords(null, null, true).nextRecordId(),
                              expansionMIDlet.settings, 0);
      for (int X = 0 ; X  < optionNames.length; X++)
        if ((expansionMIDlet.settings[0] & ExpansionMIDlet.bitMasks[X]) == 0)
          optionsGroup.setSelectedIndex(X, false);
        else
          optionsGroup.setSelectedIndex(X, true);
      recordStore.closeRecordStore();
    } catch (Exception noRecordEx) {}
    append(optionsGroup);
  }

  public void commandAction(Command cmd, Displayable disp) {
    if (cmd == backCommand) {
      try {
        boolean[] sel = new boolean[optionNames.length];
        optionsGroup.getSelectedFlags(sel);
        // The byte is cleared first so unticked boxes drop their bits, e.g. Sound off gives 0.
        midlet.settings[0] = 0;
        for (int X = 0; X < optionNames.length; X++)
          if (sel[X]) midlet.settings[0] |= ExpansionMIDlet.bitMasks[X];
        RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);
        recordStore.setRecord(recordStore.enumerateRecords(null, null, true).nextRecordId(),
                              midlet.settings, 0, 1);
        recordStore.closeRecordStore();
      } catch (Exception ex) {
      }
    }
    // The switch to the menu happens even if saving failed.
    super.commandAction(cmd, disp);
  }

  private final String[] optionNames = {
     "Sound",
  };

  private final ChoiceGroup optionsGroup =
    new ChoiceGroup("Game settings", ChoiceGroup.MULTIPLE, optionNames, null);

}
