/*
 * Tests the online pages against the local score server Phone starts: uploading a score, the
 * message shown with the server down, the promo page and its counters, and the tell-a-friend SMS,
 * whose connection prints to standard output.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;

public class OnlineTest {
  @Before
  public void start() throws Exception {
    Phone.start();
  }

  static void post(String nick, long score) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Phone.port + "/").openConnection();
    c.setDoOutput(true);
    // Sends the body as one writeUTF string of key=value lines; ID=0 makes the server add a new
    // player for each post.
    new DataOutputStream(c.getOutputStream()).writeUTF("ID=0\nscore=" + score + "\nnick=" + nick + "\n");
    c.getInputStream().close();
  }

  static void upload() {
    Phone.menu(4);
    // Waits for the uploader's secondary command to become cancel, taken as the end of the
    // exchange.
    Phone.waitFor(() -> App.uploader.secondaryCommand == App.cancelCommand);
  }

  @Test
  public void uploadShowsTheTopRowsAndThenThePlayersRank() throws Exception {
    for (int i = 0; i < 8; i++)
      post("top" + i, 1000000 + i);
    upload();
    String[] lines = App.uploader.lines;
    assertTrue(lines[0].startsWith("1. top7\r"));
    assertEquals("***", lines[5]);
    assertTrue(lines[6].startsWith("7. "));
    assertEquals(8, App.uploader.selectedIndex);
    assertEquals("9. " + HighScores.defaultName + "\r" + HighScores.maxScore, lines[8]);
    Phone.key(Phone.LEFT_SOFT);
    assertSame(App.menuPage, App.currentPage);
  }

  @Test
  public void uploadWithTheServerDownSaysSoAndLeadsBack() throws Exception {
    Phone.scores.stop(0);
    try {
      upload();
      assertEquals(App.text(47), String.join(" ", App.uploader.lines));
      Phone.key(Phone.LEFT_SOFT);
      assertSame(App.menuPage, App.currentPage);
    } finally {
      // A new server on the same port lets later tests reach it again.
      Phone.scores = ScoreServer.start(Phone.port);
    }
  }

  @Test
  public void moreGamesShowsThePromoCountsAndOpensItsLink() throws Exception {
    long views = ScoreUploader.pubView, actions = ScoreUploader.pubAction;
    Phone.menu(7);
    assertSame(App.uploader, App.currentPage);
    assertEquals("Наши игры", App.menuPage.lines[App.moreIndex]);
    assertTrue(String.join(" ", App.uploader.lines).startsWith("Загляните на страницу наших игр"));
    // The Code record holds a long and a string before the view count, which opening the page
    // raises by one.
    DataInputStream code = new DataInputStream(new java.io.ByteArrayInputStream(ScoreUploader.readRecord("Code")));
    code.readLong();
    code.readUTF();
    assertEquals(views + 1, code.readLong());
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitFor(() -> App.currentPage == App.menuPage);
    assertEquals(actions + 1, ScoreUploader.pubAction);
  }

  @Test
  public void tellAFriendSendsTheTextToTheTypedNumber() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    System.setOut(new PrintStream(sent, true, "UTF-8"));
    try {
      Phone.menu(8);
      Phone.key(Phone.RIGHT_SOFT);
      assertEquals("an empty number sends nothing", 0, sent.size());
      Phone.key('5');
      Phone.key('5');
      Phone.key('1');
      Phone.key(Phone.RIGHT_SOFT);
    } finally {
      System.setOut(out);
    }
    assertEquals("SMS to 551: " + App.app.getAppProperty("G4RT-Friend"), sent.toString("UTF-8").trim());
    assertSame(App.menuPage, App.currentPage);
  }
}
