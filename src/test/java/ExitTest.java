/*
 * Checks exit: menu kind 9 opens a confirmation page that the left soft key cancels, and its right
 * soft key stops the MIDlet, after which record 1 of the WordEater store must equal the settings.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Runs last: the MIDlet is gone after it. */
public class ExitTest {
  @Before
  public void start() throws Exception {
    Phone.start();
  }

  @Test
  public void exitAsksFirstThenSavesTheSettings() throws Exception {
    Phone.menu(9);
    assertSame(App.confirmPage, App.currentPage);
    Phone.key(Phone.LEFT_SOFT);
    assertSame(App.menuPage, App.currentPage);
    App.saveData[0] ^= 2;
    Phone.menu(9);
    Phone.key(Phone.RIGHT_SOFT);
    assertFalse(App.running);
    RecordStore store = RecordStore.openRecordStore("WordEater", false);
    assertArrayEquals(App.saveData, store.getRecord(1));
  }
}
