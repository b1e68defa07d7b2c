/*
 * Drives GameScreen through Phone key presses and checks its static state in play, level clear,
 * game over and pause. The board is nine cells wide, so cell n+9 lies under cell n, and a new game
 * puts the cursor on cell 0.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameTest {
  @Before
  public void start() throws Exception {
    Phone.start();
  }

  @Test
  public void tracedWordIsEatenInTraceMode() {
    Phone.newGame(0);
    Phone.eatWord();
    assertEquals(15, GameScreen.score);
    for (int cell = 0; cell < 3; cell++)
      assertEquals(0, GameScreen.letters[cell]);
  }

  @Test
  public void markModeChecksTheWordOnTheSecondFireAndWalkingBackUndoes() {
    // Fire marks the start, two right moves cover the word, and stepping left then right again
    // must leave the same path; nothing scores until the second fire.
    Phone.newGame(1);
    Phone.lay(Phone.word(3), 1);
    Phone.key(Phone.FIRE);
    Phone.key(Phone.RIGHT);
    Phone.key(Phone.RIGHT);
    Phone.key(Phone.LEFT);
    Phone.key(Phone.RIGHT);
    assertEquals(0, GameScreen.score);
    Phone.key(Phone.FIRE);
    Phone.waitFor(() -> GameScreen.score == 15);
  }

  @Test
  public void bombClearsTheCursorAndItsNeighboursInTheBoard() {
    Phone.newGame(0);
    Phone.key(Phone.DOWN);
    assertEquals(9, GameScreen.cursor);
    // With the cursor on 9, the bomb clears it and cells 0, 10 and 18 above, right and below it;
    // cell 8 sits just before it in memory but on the row above, so it stays.
    Phone.key('#');
    Phone.waitFor(() -> GameScreen.bombs == 2);
    for (int cell : new int[] {0, 9, 10, 18})
      assertEquals(0, GameScreen.letters[cell]);
    assertNotEquals("the cell before, at the end of the row above", 0, GameScreen.letters[8]);
  }

  @Test
  public void zeroDropsARow() {
    Phone.newGame(0);
    int rows = GameScreen.rowCount;
    Phone.key('0');
    assertEquals(rows + 1, GameScreen.rowCount);
  }

  @Test
  public void levelIsClearedWhenEnoughRowsWithGapsHaveCome() {
    Phone.newGame(0);
    // Emptying the last column of all 64 rows gives every row a gap, so dropping rows with '0'
    // leads to state 4; fire then starts level 1.
    for (int row = 0; row < 64; row++)
      GameScreen.letters[row * 9 + 8] = 0;
    while (GameScreen.state == 1)
      Phone.key('0');
    Phone.waitFor(() -> GameScreen.state == 4);
    assertTrue(GameScreen.rowCount >= GameScreen.targetRows);
    Phone.key(Phone.FIRE);
    Phone.waitFor(() -> GameScreen.state == 1);
    assertEquals(1, GameScreen.level);
  }

  @Test
  public void gameOverTakesTheTypedNameToTheScoreTableAndMovesTheRowsBelowDown() {
    Phone.newGame(0);
    Phone.eatWord();
    String fourth = App.highScores.lines[3];
    // Adding the fourth row's score makes sure the total enters the table; substring(3) drops the
    // "N. " prefix of the row that must move down a place.
    GameScreen.score += Integer.parseInt(fourth.substring(fourth.indexOf('\r') + 1));
    int score = GameScreen.score, rank = HighScores.rankOf(score);
    String moved = App.highScores.lines[rank].substring(3);
    while (GameScreen.state != 32)
      Phone.key('0');
    Phone.key(Phone.FIRE);
    Phone.waitFor(() -> App.currentPage == App.nameEntryPage);
    String name = PageScreen.inputText + "ad";
    Phone.key('2');
    Phone.key('3');
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitFor(() -> App.currentPage == App.highScores);
    assertEquals(rank + 1 + ". " + name + "\r" + score, App.highScores.lines[rank]);
    assertEquals(rank + 2 + ". " + moved, App.highScores.lines[rank + 1]);
    Phone.key(Phone.RIGHT_SOFT);
    assertNotSame(App.highScores, App.currentPage);
  }

  @Test
  public void theBoardStandsStillWhileThePhonePausesTheGame() throws Exception {
    Phone.newGame(0);
    MIDletAccess phone = MIDletBridge.getMIDletAccess(App.app);
    phone.pauseApp();
    Thread.sleep(300);
    int timer = GameScreen.dropTimer;
    Thread.sleep(500);
    assertEquals(timer, GameScreen.dropTimer);
    phone.startApp();
    Phone.waitFor(() -> GameScreen.dropTimer != timer);
  }
}
