import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

/**
 * WordEater started once in MicroEmulator without a window, as its JAD sets it up but with the
 * Russian texts (so that every menu entry is listed) and the score server stand-in on a free port;
 * and the keys a player presses.
 */
class Phone {
  /**
   * FIRE is 53, the code of the '5' key.
   */
  static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53;
  static HttpServer scores;
  static int port;

  static synchronized void start() throws Exception {
    if (scores != null)
      return;
    // Port 0 lets the system pick a free port, read back on the next line.
    scores = ScoreServer.start(0);
    port = scores.getAddress().getPort();
    String jad = new String(Files.readAllBytes(Paths.get("WordEater.jad")), "UTF-8");
    File file = File.createTempFile("wordeater", ".jad");
    file.deleteOnExit();
    // These are plain text matches. Without exactly "Lang: en" and ":8090/" in the JAD, nothing
    // changes.
    Files.write(file.toPath(), jad.replace("Lang: en", "Lang: ru").replace(":8090/", ":" + port + "/").getBytes("UTF-8"));
    Thread phone = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
        "--propertiesjad", file.getPath(), "--device", "org/microemu/device/default/wordeater.xml", "App"}));
    // Daemon, so the emulator thread does not keep the JVM alive after the tests.
    phone.setDaemon(true);
    phone.start();
    // Without the null check, two nulls would count as the intro being shown.
    waitFor(() -> App.introPage != null && App.currentPage == App.introPage);
    key(LEFT_SOFT); // no sound
    waitFor(() -> App.currentPage == App.menuPage);
  }

  static void waitFor(BooleanSupplier condition) {
    // Every condition gets 15 s, then the error names the page on show.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out on " + App.currentPage);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Presses and releases a key once the page on show has stopped sliding; on the board, waits for the move. */
  static void key(int code) {
    waitFor(() -> App.currentPage.transitionState == 0);
    App.canvas.keyPressed(code);
    App.canvas.keyReleased(code);
    if (App.currentPage == App.gameScreen) {
      // keyCode going back to 0 marks the key as taken. After 1 s this goes on without failing.
      long end = System.currentTimeMillis() + 1000;
      while (GameScreen.keyCode != 0 && System.currentTimeMillis() < end)
        Thread.yield();
    }
  }

  /** Moves the selection of a list page to a line and presses fire. */
  static void choose(PageScreen page, int index) {
    waitFor(() -> App.currentPage == page);
    while (page.selectedIndex < index)
      key(DOWN);
    while (page.selectedIndex > index)
      key(UP);
    key(FIRE);
  }

  static void menu(int kind) {
    home();
    int index = 0;
    // The index is found by kind, since menu lines can vary. A kind that is not there runs off the
    // array.
    while (App.menuKinds[index] != kind)
      index++;
    choose(App.menuPage, index);
  }

  /** Lays a word of the game's dictionary from the cursor along its row and traces it. */
  static void eatWord() {
    byte[] word = word(3);
    // Lays rightwards unless fewer than three cells remain in the 9-wide row, so columns 7 and 8
    // lay leftwards.
    int step = GameScreen.cursor % 9 < 7 ? 1 : -1, score = GameScreen.score;
    lay(word, step);
    // Two moves trace all three letters, starting from the cursor cell.
    key(step > 0 ? RIGHT : LEFT);
    key(step > 0 ? RIGHT : LEFT);
    waitFor(() -> GameScreen.score > score);
  }

  static void lay(byte[] word, int step) {
    for (int i = 0; i < word.length; i++)
      GameScreen.letters[GameScreen.cursor + i * step] = word[i];
  }

  /** The first word of a length in the game's dictionary, in the order the player traces it (the list stores it backwards). */
  static byte[] word(int length) {
    // There is no end test. A dictionary without a word of this length runs past dictOffsets.
    for (int i = 0; ; i++) {
      int start = GameScreen.dictOffsets[i], end = GameScreen.dictOffsets[i + 1];
      if (end - start == length) {
        byte[] word = new byte[length];
        for (int j = 0; j < length; j++)
          word[j] = GameScreen.dictText[end - 1 - j];
        return word;
      }
    }
  }

  static void home() {
    App.show(App.menuPage);
  }

  /** Starts a new game in a mode, over a saved one if there is one. */
  static void newGame(int mode) {
    menu(0);
    choose(App.gameModePage, mode);
    if (App.currentPage == App.continuePage)
      choose(App.continuePage, 1);
    waitFor(() -> App.currentPage == App.gameScreen && App.gameScreen.transitionState == 0);
  }
}
