/*
 * Checks game rules and drawing helpers: the longest word ending at the cursor wins, both fonts
 * have a glyph for every text character and dictionary letter, bitmap text takes any colour, and a
 * negative tile index wraps in FrameSheet's index map.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
  @Before
  public void start() throws Exception {
    Phone.start();
  }

  static boolean isWord(byte[] stored, int from) {
    // Copies three stored bytes, kept in the dictionary's backward order, into a zeroed 128-byte
    // buffer; found[0] being 0 after searchWord counts as a word.
    byte[] word = new byte[128];
    System.arraycopy(stored, from, word, 0, 3);
    int[] found = new int[1];
    GameScreen.searchWord(word, found);
    return found[0] == 0;
  }

  @Test
  public void longestWordEndingAtTheCursorIsEaten() {
    Phone.newGame(0);
    byte[] word = null;
    for (int i = 0; i < GameScreen.dictCount && word == null; i++) {
      int start = GameScreen.dictOffsets[i];
      byte[] stored = new byte[4];
      System.arraycopy(GameScreen.dictText, start, stored, 0, 4);
      // a four-letter word whose last three letters are a word and whose first three are not
      if (GameScreen.dictOffsets[i + 1] - start == 4 && isWord(stored, 0) && !isWord(stored, 1))
        word = new byte[] {stored[3], stored[2], stored[1], stored[0]};
    }
    Phone.lay(word, 1);
    // Three right moves from cell 0 trace all four letters; scoring wordScore(4) shows the
    // four-letter word beat the three-letter word inside it.
    for (int move = 0; move < 3; move++)
      Phone.key(Phone.RIGHT);
    Phone.waitFor(() -> GameScreen.score != 0);
    assertEquals(GameScreen.wordScore(4), GameScreen.score);
  }

  @Test
  public void everyTextAndLetterHasAGlyphInBothFonts() throws Exception {
    for (int language = 0; language < 2; language++) {
      String texts = new DataInputStream(new ByteArrayInputStream(App.readResource("/st" + language + ".txt"))).readUTF();
      for (char c : texts.replaceAll("[\r\n^]", "").toCharArray()) {
        assertTrue("'" + c + "'", App.fontRegular.getCharWidth(c) > 0);
        assertTrue("'" + c + "'", App.fontBold.getCharWidth(c) > 0);
      }
      // Bytes are masked to unsigned, so letters above 127 are checked as chars 128 to 255.
      for (byte letter : App.readResource("/dictionary" + language + ".txt"))
        assertTrue(App.fontBold.getCharWidth((char) (letter & 0xFF)) > 0);
    }
  }

  static int[] pixels(Image image) {
    int[] rgb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return rgb;
  }

  @Test
  public void textTakesEachColourPastTheFiveTheFontKeeps() {
    BitmapFont font = new BitmapFont("fontb");
    Image image = Image.createImage(20, 20);
    Graphics g = image.getGraphics();
    // Seven draws with six distinct colours, red coming back after others; each starts on a grey
    // fill, so a pixel of exactly the asked colour must come from the glyph.
    for (int colour : new int[] {0x000000, 0xFFFFFF, 0xFFFF00, 0x0AFDFD, 0xFF0000, 0xEEEE00, 0xFF0000}) {
      g.setColor(0x808080);
      g.fillRect(0, 0, 20, 20);
      g.setColor(colour);
      font.drawText(g, "W", 0, 0, Graphics.LEFT | Graphics.TOP);
      assertTrue(Integer.toHexString(colour), IntStream.of(pixels(image)).anyMatch(p -> (p & 0xFFFFFF) == colour));
    }
  }

  @Test
  public void aTileIndexBelowZeroWrapsToTheEndOfTheIndexMap() {
    FrameSheet tiles = new FrameSheet(1);
    tiles.frameIndexMap = new byte[] {-1, -1, 5};
    tiles.mapLength = 3;
    Image mapped = Image.createImage(40, 40), frame = Image.createImage(40, 40);
    // Index -1 must draw the same pixels as frame 5, the map's last entry.
    tiles.drawMapped(mapped.getGraphics(), -1, 0, 0);
    tiles.drawFrame(frame.getGraphics(), 0, 0, Graphics.LEFT | Graphics.TOP, 5);
    assertArrayEquals(pixels(frame), pixels(mapped));
  }
}
