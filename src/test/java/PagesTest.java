/*
 * Walks the menu pages: pause, saved-game continue, score table, help, options, language, about
 * and credits, checking which page each key leads to and what it shows. Multi-line texts are
 * compared with newlines turned into spaces, as shown joins a page's lines that way.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class PagesTest {
  @Before
  public void start() throws Exception {
    Phone.start();
  }

  static String shown(PageScreen page) {
    return String.join(" ", page.lines);
  }

  static void pause() {
    // The left soft key on the board opens the pause page.
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitFor(() -> App.currentPage == App.pausePage);
  }

  @Test
  public void pauseMenuResumesRestartsHelpsSetsAndSaves() {
    Phone.newGame(0);
    Phone.eatWord();
    int score = GameScreen.score;
    pause();
    // Pause entries in order: 0 resumes with the score kept, 1 restarts at zero, 2 opens help, 3
    // options, and 4 returns to the menu with the game saved.
    Phone.choose(App.pausePage, 0);
    Phone.waitFor(() -> App.currentPage == App.gameScreen);
    assertEquals(score, GameScreen.score);
    pause();
    Phone.choose(App.pausePage, 1);
    Phone.waitFor(() -> App.currentPage == App.gameScreen);
    assertEquals(0, GameScreen.score);
    pause();
    Phone.choose(App.pausePage, 2);
    assertSame(App.helpMenuPage, App.currentPage);
    // Leaving help returns to the pause page, which choose waits for.
    Phone.key(Phone.LEFT_SOFT);
    Phone.choose(App.pausePage, 3);
    assertSame(App.optionsPage, App.currentPage);
    Phone.key(Phone.LEFT_SOFT);
    Phone.choose(App.pausePage, 4);
    assertSame(App.menuPage, App.currentPage);
    assertTrue(App.hasSavedGame(0));
  }

  @Test
  public void savedGameContinuesAndANewGameOverItRecordsItsScore() {
    Phone.newGame(0);
    // Eats words until the score would enter the table, so the later new game has a score to
    // record.
    while (HighScores.rankOf(GameScreen.score) < 0)
      Phone.eatWord();
    int score = GameScreen.score;
    byte[] board = GameScreen.letters.clone();
    pause();
    Phone.choose(App.pausePage, 4);
    Phone.menu(0);
    Phone.choose(App.gameModePage, 0);
    Phone.choose(App.continuePage, 0);
    Phone.waitFor(() -> App.currentPage == App.gameScreen);
    assertEquals(score, GameScreen.score);
    assertArrayEquals(board, GameScreen.letters);
    pause();
    Phone.choose(App.pausePage, 4);
    Phone.menu(0);
    Phone.choose(App.gameModePage, 0);
    // The rank is taken before the new game starts, since that start records the saved score and
    // lastRank must then equal it.
    int rank = HighScores.rankOf(score);
    Phone.choose(App.continuePage, 1);
    Phone.waitFor(() -> App.currentPage == App.gameScreen);
    assertEquals(0, GameScreen.score);
    assertEquals(rank, HighScores.lastRank);
  }

  @Test
  public void scoreTableFromTheMenuLeadsBack() {
    Phone.menu(3);
    assertSame(App.highScores, App.currentPage);
    Phone.key(Phone.LEFT_SOFT);
    assertSame(App.menuPage, App.currentPage);
  }

  @Test
  public void helpPagesShowModesRulesAndKeys() {
    Phone.menu(1);
    Phone.choose(App.helpMenuPage, 0);
    // Help entry 0 opens the mode list, whose entry 1 shows text 87; two left soft keys lead back
    // to the help menu.
    Phone.choose(App.modeHelpPage, 1);
    assertEquals(App.text(87).replace('\n', ' '), shown(App.detailPage));
    Phone.key(Phone.LEFT_SOFT);
    Phone.key(Phone.LEFT_SOFT);
    Phone.choose(App.helpMenuPage, 1);
    assertEquals(App.text(5).replace('\n', ' '), shown(App.rulesPage));
    assertEquals(App.helpMenuPage.lines[1], App.rulesPage.title);
    Phone.key(Phone.LEFT_SOFT);
    Phone.choose(App.helpMenuPage, 2);
    assertEquals(App.text(88).replace('\n', ' '), shown(App.detailPage));
    Phone.key(Phone.LEFT_SOFT);
    Phone.key(Phone.LEFT_SOFT);
    assertSame(App.menuPage, App.currentPage);
  }

  @Test
  public void optionsSwitchSoundAndVibration() {
    Phone.menu(2);
    int settings = App.saveData[0];
    Phone.choose(App.optionsPage, 0);
    assertEquals(settings ^ 1, App.saveData[0]);
    Phone.choose(App.optionsPage, 1);
    assertEquals(settings ^ 3, App.saveData[0]);
    assertTrue(App.optionsPage.lines[1].endsWith("\r" + ((settings & 2) == 0 ? 1 : 0)));
    Phone.key(Phone.LEFT_SOFT);
    assertSame(App.menuPage, App.currentPage);
  }

  static void language(int index) {
    Phone.menu(2);
    Phone.choose(App.optionsPage, 2);
    Phone.choose(App.languagePage, index);
    Phone.waitFor(() -> App.currentPage == App.optionsPage);
  }

  @Test
  public void languageSwitchChangesTextsGameAndStaysSaved() throws Exception {
    language(0);
    try {
      assertEquals("New game", App.menuPage.lines[0]);
      // The selection stays on the last options line, and byte 1 of record 1 stores the language
      // index.
      assertEquals(App.optionsPage.lines.length - 1, App.optionsPage.selectedIndex);
      RecordStore store = RecordStore.openRecordStore("WordEater", false);
      assertEquals(0, store.getRecord(1)[1]);
      store.closeRecordStore();
      Phone.newGame(0);
      assertArrayEquals(App.readResource("/dictionary0.txt"), GameScreen.dictText);
      assertEquals(App.text(23), App.gameScreen.secondaryCommand.getLabel());
      pause();
    } finally {
      // Switching back to Russian restores the texts the other tests expect.
      language(1);
    }
    assertEquals("Новая игра", App.menuPage.lines[0]);
  }

  @Test
  public void aboutShowsTheVersion() {
    Phone.menu(5);
    assertTrue(shown(App.aboutPage).contains(App.text(28) + " 1.0.0"));
    Phone.key(Phone.LEFT_SOFT);
    assertSame(App.menuPage, App.currentPage);
  }

  @Test
  public void creditsPageOpensAndCloses() {
    Phone.menu(6);
    assertEquals(App.text(7).replace('\n', ' '), shown(App.creditsPage));
    Phone.key(Phone.LEFT_SOFT);
    assertSame(App.menuPage, App.currentPage);
  }
}
