/*
 * Renders one page of a fixed 176x220 phone interface and handles its keys. Text is word-wrapped
 * into lines, and paint picks one of four layouts: text entry, label/value rows, a selectable menu
 * with a moving highlight bar and checkboxes, or a scrolling text panel. Soft-key labels are then
 * drawn on top. Drawing goes to whatever Graphics is passed in, redraws are requested through
 * App.canvas, and framed borders come from numbered frames of the static tiles sheet, so tiles,
 * edgeTile and checkImage must be loaded before painting. Repeated calls to updateAnimation drive
 * slide transitions, highlight movement, row blinking, held-key repeat and the multi-tap input
 * timer. Input state, the current font and the highlight position are static, so every page shares
 * them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Does not extend Canvas: it paints into a Graphics it is handed and sends repaint requests to
 * App.canvas.
 */
class PageScreen {
  String title;  // Page title
  int titleColor, // Color of page title
      gap,
      textColor, // Text color
      backColor; // Window background color
  boolean selectable; // Lines are selectable items
  boolean twoLine; // Lines are label/value pairs
  boolean tiled; // Tile the background image
  /**
   * Menu and two-line rows may contain a '\r'. In a menu the character after it is a checkbox
   * flag, where '1' means checked. In two-line mode the text after it is the right-aligned value.
   */
  String lines[]; // Wrapped text lines
  /**
   * Equals lines.length, or 0 when lines is null.
   */
  int lineCount = 0, // Number of lines in text
      visibleRows = 0, // Number of lines that fit onscreen
      topIndex = 0; // Index into lines of first line visible
  public int selectedIndex = 0; // Index into lines of selected line
  int width, // Width of canvas
      height; // Height of canvas
  /**
   * Static and reassigned from App.app by every constructor.
   */
  static App app; // The parent application
  Command defaultCommand; // Default command
  Command secondaryCommand; // Secondary command
  CommandListener listener;
  Image backgroundImage; // Image to draw as backdrop
  Image titleImage; // Image drawn at the top
  int style, // Horizontal anchor for text lines
      indent = 8; // Indent
  int pressedKey = -1;
  int blinkTick = 0;
  /**
   * 0 means no transition. 2 means nextPage is sliding in. 1 means this page is easing back to its
   * resting slide position.
   */
  int transitionState = 0;
  int slideSpeed; // The speed of a slide
  int slideX; // X position of the incoming slide
  int scrollValue; // Value adjusted with the left/right keys
  int scrollMin; // Minimum value for our pseudo-slider
  int scrollMax; // Maximum value for our pseudo-slider
  int lineHeight;
  /* Built-in graphics */
  static int scrollY = 32; // Y position of the selection highlight
  static Image checkImage, edgeTile; // Images for checkboxes and slider
  /**
   * Frames are addressed by number (1-4, 7, 8, 10-21 here), and every border and panel routine
   * dereferences this sheet.
   */
  static FrameSheet tiles; // Images for borders
  PageScreen nextPage, // Next page in sequence
      parentPage; // Previous page
  /**
   * 0 means no key is held; otherwise updateAnimation re-sends this code to keyPressed to repeat
   * it.
   */
  int lastKeyCode; // Key repeated while held
  /**
   * drawText always draws with this font, so each paint routine calls setFont before drawing text.
   */
  static BitmapFont font; // Current font
  boolean inputMode; // Text input mode for this page?
  private static String inputTitle;
  // Definition of strings accepted when cycling through characters
  private static String keyGroups[]; // Input keys config
  static String inputText; // Typed text so far
  private static int inputCount;
  private static int maxInputLength; // Max chars in inputText
  /**
   * Holds the keyGroups index whose character is shown but not yet appended to inputText.
   */
  private static int pendingKey; // Key group being cycled, -1 if none
  /**
   * Position within keyGroups[pendingKey] of the character currently offered.
   */
  private static int charIndex; // Keypress iteration
  /**
   * inputKey sets this on each keypad press and resetKeyState clears it. While it is set and the
   * pending key is 0-9, commitPendingKey appends the key's number instead of the cycled character.
   */
  private static boolean digitMode; // Commit the digit instead of the letter
  private static boolean commitEachKey; // Commit each key?
  private static int inputLineHeight; // Font height
  /**
   * Counts animation ticks since the last keypress; it times auto-commit and the caret blink.
   */
  private static int caretTick; // Time since last keypress

  /**
   * Used for menus and label/value lists. visibleRows is left at 0 until setTextWidth or a paint
   * method computes it. A selectable page gets a 32-pixel indent.
   */
  PageScreen(String title, int titleColor, int gap, int textColor,
      int backColor, boolean selectable) {
    app = App.app;
    this.title = title;
    this.titleColor = titleColor;
    this.gap = gap;
    this.textColor = textColor;
    this.backColor = backColor;
    this.width = /* WIDTH */ 176;
    this.height = /* HEIGHT */ 220;
    this.lineHeight = App.fontBold.getLineHeight();
    this.selectable = selectable;
    if (selectable) {
      indent = 32;
    }
    style = Graphics.LEFT;
  }

  /**
   * Builds a centered, tiled-background text page. With a 12-pixel font, visibleRows starts as
   * (220 - 64) / 13 = 12.
   */
  PageScreen() {
    app = App.app;
    this.width = /* WIDTH */ 176;
    this.height = /* HEIGHT */ 220;
    this.lineHeight = App.fontBold.getLineHeight();
    this.visibleRows = (this.height - 32 - 32)
        / (this.lineHeight + 1);
    this.textColor = 0x000000;
    this.backColor = 0xFFFFFF;
    this.tiled = true;
    style = Graphics.HCENTER; // Multi-line text
  }

  /**
   * Greedy word wrap, one paragraph per '\n'. The candidate line grows word by word from
   * lineStart. When it becomes too wide, it is cut at the previous word boundary and that space is
   * dropped. Example: "ab cd" where only "ab" fits gives "ab" and "cd". Blank paragraphs become
   * empty lines, but a final '\n' adds no trailing line. Null or empty text returns null.
   */
  static Vector wrapText(String text, int maxWidth, BitmapFont font) {
    if (text == null || text.length() == 0) {
      return null;
    }
    Vector result = new Vector(); // Return the wrapped text
    int lineStart = 0; // Start of the current line
    for (int index = 0; index < text.length();) {
      int nextLine = text.indexOf('\n', index); // End of the current line
      if (nextLine < 0) {
        nextLine = text.length();
      }
      while (index < nextLine) {
        // The search starts one past index, so the space that ended the previous word is not found
        // again.
        int nextSpace = text.indexOf(' ', index + 1); // End of the next word
        if (nextSpace < 0) {
          nextSpace = text.length();
        }
        // A newline before the next space ends the word early, so a line never spans paragraphs.
        if (nextLine < nextSpace) {
          nextSpace = nextLine;
        }
        if (font.getTextWidth(text.substring(lineStart, nextSpace)) > maxWidth) { // Line too wide
          // index > lineStart means at least one whole word fits, so the break falls at the space
          // at index and the next line starts just after it.
          if (index > lineStart) {
            result.addElement(text.substring(lineStart, index));
            lineStart = index + 1;
          } else { // Single word too wide: split it
            // A single word wider than maxWidth is split at the midpoint between lineStart and its
            // end. The first half is emitted, and the next line begins at that midpoint.
            result.addElement(text.substring(lineStart, (nextSpace + lineStart)
                / 2));
            lineStart = (nextSpace + lineStart) / 2;
          }
        }
        index = nextSpace;
      }
      // Flushes whatever remains of the paragraph, even when it is empty.
      result.addElement(text.substring(lineStart, nextLine));
      lineStart = nextLine + 1;
      index = lineStart;
    }
    return result;
  }

  /**
   * Plain text wraps to 160 pixels. Menu and two-line rows get 352, which in practice keeps them
   * on one line each.
   */
  public void setText(String text) {
    setTextWidth(text, !selectable && !twoLine ? (width - 16)
        : (width * 2));
  }

  /**
   * Resets scrolling and selection to the top. The regular font is used for plain text and the
   * bold font for rows, with 1 or 4 pixels of row spacing. visibleRows here is an estimate that
   * each paint method recomputes from its own layout. Null or empty text leaves lines null, so
   * paintContent draws only the title image.
   */
  public void setTextWidth(String text, int maxWidth) {
    this.lineCount = this.topIndex = this.selectedIndex = 0;
    BitmapFont font = (!selectable && !twoLine) ? App.fontRegular : App.fontBold;
    Vector wrapped = wrapText(text, maxWidth, font);
    int lineHeight = font.getLineHeight();
    this.visibleRows = (this.height - 32 - 32)
        / (lineHeight + (!selectable && !twoLine ? 1 : 4));
    if (wrapped != null) {
      lineCount = wrapped.size();
      lines = new String[lineCount];
      for (int index = 0; index < lineCount; index++) {
        lines[index] = (String) wrapped.elementAt(index);
      }
    } else {
      lines = null;
    }
  }

  protected void paintText(Graphics g) {
    // The panel starts at y 32, or lower when a title image is present. A 40-pixel title image
    // gives topY = 44.
    int topY = Math
        .max(32, titleImage != null ? titleImage.getHeight()
            + 4 : 0);
    paintPanel(g, 0, topY, width, 188 - topY, backgroundImage);
    if (title != null) {
      setFont(App.fontBold);
      g.setColor(0xFFFF00);
      drawText(g, title, width / 2, topY + tiles.getFrameHeight(11) / 2,
          Graphics.HCENTER | Graphics.VCENTER);
    }
    // Text starts below the panel's header tile (frame 11) plus 4 pixels, and ends above the
    // bottom edge tile (frame 2) at y 184.
    topY += tiles.getFrameHeight(11) + 4;
    int drawHeight = 184 - topY
        - tiles.getFrameHeight(2);
    setFont(App.fontRegular);
    int lineHeight = App.fontRegular.getLineHeight() + 1;
    visibleRows = drawHeight / lineHeight;
    // Centers the block of lines vertically when there are fewer lines than rows.
    int drawY = topY + (drawHeight - Math.min(visibleRows, lineCount)
        * lineHeight) / 2;
    g.setColor(textColor);
    for (int index = 0; index < visibleRows && index < lineCount; index++) {
      // x is 8 for left-aligned text, or 88, the screen's horizontal center, otherwise.
      drawText(g, lines[topIndex + index], style == Graphics.LEFT ? 8 : 88,
          drawY, style | Graphics.TOP);
      drawY += lineHeight;
    }
    if (visibleRows < lineCount) {
      // The scrollbar thumb is proportional. With 10 visible of 20 lines in 120 pixels, the thumb
      // is 60 pixels tall, and topIndex 5 places it 30 pixels down.
      int scrollHeight = visibleRows * drawHeight / lineCount;
      int scrollPos = topY + topIndex * drawHeight / lineCount;
      drawVerticalBorder(g, width
          - tiles.getFrameWidth(20), scrollPos, scrollHeight,
          19, 20, 21);
    }
  }

  /**
   * Expects lines non-null and selectedIndex within it, because the selected row is measured
   * before drawing. The bar behind the selected row is placed at the animated scrollY rather than
   * the row's own y.
   */
  protected void paintMenu(Graphics g) {
    drawVerticalBorder(g, 32, 32, 156, 16, 17, 18);
    int topY = 32;
    int drawHeight = 156;
    BitmapFont font = App.fontBold;
    setFont(App.fontBold);
    int lineHeight = App.fontBold.getLineHeight() + 4;
    visibleRows = drawHeight / lineHeight;
    int drawY = topY + (drawHeight - Math.min(visibleRows, lineCount)
        * lineHeight) / 2;
    if (title != null) {
      g.setColor(titleColor);
      drawText(g, title, 88, 1, Graphics.HCENTER | Graphics.TOP);
    }
    int sliderSize = 0;
    // The bar width is the label width plus 26, or plus 38 for a checkbox row to cover the box. A
    // 50-pixel label gives 76, or 88 with a checkbox.
    if (lines[selectedIndex].indexOf('\r') >= 0) {
      sliderSize = font.getTextWidth(lines[selectedIndex].substring(0, lines[selectedIndex]
          .indexOf('\r')))
          + 12
          + 48
          - 32
          + 10;
    } else {
      sliderSize = font.getTextWidth(lines[selectedIndex])
          + 12 + 48 - 32 - 2;
    }
    // Drawn before the rows so the text lies on top of the highlight; x 35 sits just right of the
    // border at x 32.
    paintEdgeStrip(g, 35, scrollY, sliderSize + 1, lineHeight, true);
    for (int index = 0; index < visibleRows
        && index < lineCount; index++, drawY += lineHeight) {
      if (lines[topIndex + index].indexOf('\r') >= 0) {
        int checkPos = lines[topIndex + index].indexOf('\r');
        String text = lines[topIndex + index].substring(0, checkPos);
        if (topIndex + index == selectedIndex) {
          g.setColor(0xFFFF00);
        } else {
          g.setColor(textColor);
        }
        drawText(g, text, 48, drawY + 2,
            Graphics.LEFT | Graphics.TOP);
        g.setColor(0x88B54F);
        // The 10x10 checkbox sits 5 pixels after the label, vertically centered in the row. Its
        // fill is drawn first and the outline over it.
        g.fillRect(font.getTextWidth(text) + 48 + 5,
            drawY + (lineHeight + 1 - 10) / 2, 10, 10);
        g.setColor(0xFFFF00);
        g.drawRect(font.getTextWidth(text) + 48 + 5,
            drawY + (lineHeight + 1 - 10) / 2, 10, 10);
        // Reads the character after '\r', so a checkbox row must have at least one character
        // following the marker.
        if (lines[topIndex + index].charAt(checkPos + 1) == '1') {
          g.drawImage(checkImage, font.getTextWidth(text) + 48 + 5 + 5,
              drawY + lineHeight / 2,
              Graphics.VCENTER | Graphics.HCENTER);
        }
      } else {
        if (topIndex + index == selectedIndex) {
          g.setColor(0xFFFF00);
        } else {
          g.setColor(textColor);
        }
        drawText(
            g,
            lines[topIndex + index],
            48,
            drawY + 2,
            Graphics.LEFT | Graphics.TOP);
      }
    }
    if (visibleRows < lineCount) {
      int scrollHeight = visibleRows * drawHeight / lineCount;
      // The menu's scrollbar is drawn over the left border strip rather than at the right edge.
      drawVerticalBorder(g, 33, topY + topIndex * drawHeight / lineCount,
          scrollHeight, 19, 20, 21);
    }
  }

  /**
   * The title, if present, takes one row off the top of the 160-pixel area. The selected row
   * switches between white and cyan whenever bit 3 of blinkTick changes, which happens every 8
   * ticks.
   */
  protected void paintTwoLine(Graphics g) {
    int topY = 32;
    int drawHeight = 160;
    BitmapFont font = App.fontBold;
    setFont(App.fontBold);
    int lineHeight = App.fontBold.getLineHeight() + 4;
    if (title != null) {
      g.setColor(titleColor);
      drawText(g, title, 88, 32, Graphics.HCENTER
          | Graphics.TOP);
      drawHeight -= lineHeight;
      topY += lineHeight;
    }
    visibleRows = drawHeight / lineHeight;
    int drawY = topY + (drawHeight - Math.min(visibleRows, lineCount)
        * lineHeight) / 2;
    for (int index = 0; index < visibleRows
        && index < lineCount; index++) {
      if (topIndex + index == selectedIndex && (blinkTick & 8) == 0) {
        g.setColor(0xFFFFFF);
      } else {
        g.setColor(0x0AFDFD);
      }
      int checkPos = lines[topIndex + index].indexOf('\r');
      if (checkPos >= 0) {
        String label = lines[topIndex + index].substring(0, checkPos);
        // A '\r' at the end of the row yields an empty value.
        String value = (checkPos < lines[topIndex + index].length() - 1) ? (lines[topIndex
            + index].substring(checkPos + 1, lines[topIndex + index].length()))
            : "";
        int breakPos = checkPos;
        // Shortens the label one character at a time until it fits beside the value, leaving 28
        // pixels of margin.
        while (font.getTextWidth(label) > (width - 8 - 20 - font.getTextWidth(value))
            && breakPos > 0) {
          label = lines[topIndex + index].substring(0, breakPos--);
        }
        // The value's right edge moves in from 8 to 16 pixels when the scrollbar is shown, so the
        // two do not overlap.
        drawText(g, value, width - (visibleRows < lineCount ? 16 : 8), // X-position of second part
            drawY - 1, Graphics.TOP | Graphics.RIGHT);
        drawText(g, label, 8, drawY - 1, Graphics.TOP | Graphics.LEFT);
        drawY += lineHeight;
        // Draws a dotted leader of single-pixel points every 8 pixels. It runs between the end of
        // the label and the start of the value, at the middle of the row just drawn, since drawY
        // has already advanced.
        for (int pos = 8; pos < width - 9
            - font.getTextWidth(value); pos += 8) {
          if (pos > font.getTextWidth(label) + 9) {
            g.drawLine(pos, drawY - lineHeight / 2, pos, drawY - lineHeight / 2);
          }
        }
      } else {
        drawText(g, lines[topIndex + index], 88, drawY, Graphics.TOP
            | Graphics.HCENTER);
        drawY += lineHeight;
      }
    }
    if (visibleRows < lineCount) {
      int scrollHeight = visibleRows * drawHeight / lineCount;
      int scrollPos = topY + topIndex * drawHeight / lineCount;
      drawVerticalBorder(g,
          width - tiles.getFrameWidth(20), scrollPos,
          scrollHeight, 19, 20, 21);
    }
  }

  void paintTitle(Graphics g) {
    if (titleImage != null) {
      g.drawImage(titleImage, 88, 2, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Input mode takes precedence, then two-line, then menu, then plain text. The title image is
   * drawn in every case.
   */
  void paintContent(Graphics g) {
    paintTitle(g);
    if (inputMode) {
      paintInput(g);
    } else if (lines != null) {
      if (twoLine) {
        paintTwoLine(g);
      } else if (selectable) {
        paintMenu(g);
      } else {
        paintText(g);
      }
    }
  }

  /**
   * Builds each 64-pixel-wide column in three bands. The top 96 rows come from the image top. The
   * inner loop runs once (tileY 96) and repeats image rows 32-59 in rows 96-123. maxY ends at 160,
   * so the last band is clipped from y 160 with the image anchored at y 92.
   */
  void paintTiledBackground(Graphics g) {
    for (int tileX = 0; tileX < 176; tileX += 64) {
      // clipRect only intersects the current clip, so the full screen is restored before each band
      // is narrowed.
      g.setClip(0, 0, /* WIDTH */ 176, /* HEIGHT */ 220);
      g.clipRect(tileX, 0, 64, 96);
      g.drawImage(backgroundImage, tileX, 0, Graphics.LEFT | Graphics.TOP);
      int maxY = 96;
      for (int tileY = 96; tileY < 124; tileY += 64) {
        g.setClip(0, 0, /* WIDTH */ 176, /* HEIGHT */ 220);
        g.clipRect(tileX, tileY, 64, 64);
        g.drawImage(backgroundImage, tileX, tileY - 32,
            Graphics.LEFT | Graphics.TOP);
        maxY += 64;
      }
      g.setClip(0, 0, /* WIDTH */ 176, /* HEIGHT */ 220);
      g.clipRect(tileX, Math.max(Math.max(124, maxY), 32), 64, 96);
      g.drawImage(backgroundImage, tileX, 92, Graphics.LEFT
          | Graphics.TOP);
    }
    g.setClip(0, 0, /* WIDTH */ 176, /* HEIGHT */ 220);
  }

  protected void paint(Graphics g) {
    // height is refreshed from the canvas every frame; the command bar and the centered background
    // are positioned from it.
    height = App.canvas.getHeight();
    g.setClip(0, 0, /* WIDTH */ 176, /* HEIGHT */ 220);
    if (backgroundImage == null) { // Fill in background
      g.setColor(backColor);
      g.fillRect(0, 0, width, height);
    } else if (tiled) { // Tile or center background
      paintTiledBackground(g);
    } else {
      g.setColor(backColor);
      g.fillRect(0, 0, /* WIDTH */ 176, /* HEIGHT */ 220);
      // An image shorter than the screen is centered vertically; a taller one is top-aligned and
      // cut off below.
      g.drawImage(backgroundImage, width / 2,
          backgroundImage.getHeight() < height ? (height - backgroundImage.getHeight()) / 2
              : 0, Graphics.HCENTER | Graphics.TOP);
    }
    if (transitionState == 0) {
      paintContent(g);
    } else {
      paintTransition(g);
    }
    // Soft-key labels are painted last so no content or transition covers them.
    paintCommands(g);
  }

  protected void keyPressed(int keyCode) {
    if (keyCode == -10) {
      return;
    }
    // Any key during a transition cancels it and is consumed without further action.
    if (transitionState != 0) {
      transitionState = 0;
      repaint();
      return;
    }
    int gameKey = 0;
    if (keyCode == -21) { // Secondary command
      // A pending multi-tap character is committed first, so the command's listener sees the
      // complete text.
      if (inputMode) {
        commitPendingKey();
      }
      if (secondaryCommand != null) {
        listener.commandAction(secondaryCommand, App.canvas);
      }
      return;
    } else if (keyCode == -22) { // Default command
      if (inputMode) {
        commitPendingKey();
      }
      if (defaultCommand != null) {
        listener.commandAction(defaultCommand, App.canvas);
      }
      return;
    }
    if (inputMode) {
      inputKey(keyCode);
      return;
    }
    // getGameAction throws IllegalArgumentException for an invalid key code; the key then falls
    // through as gameKey 0 unless it is 2 or 8.
    try {
      gameKey = mapKeyCode(keyCode);
    } catch (IllegalArgumentException iae) {
    }
    // Keypad 2 and 8 always scroll, overriding whatever game action the device maps them to.
    switch (keyCode) {
    case Canvas.KEY_NUM2:
      gameKey = Canvas.UP;
      break;
    case Canvas.KEY_NUM8:
      gameKey = Canvas.DOWN;
    }
    switch (gameKey) {
    case Canvas.UP:
      lastKeyCode = keyCode;
      if (selectable) {
        selectedIndex-=(selectedIndex>0 ? 1 : 0);
        // Scrolls the view up when the selection moves above the first visible row.
        topIndex = topIndex > selectedIndex ? selectedIndex : topIndex;
        // Called directly so the highlight starts moving toward the new row without waiting for
        // the next tick.
        updateAnimation();
      } else {
        topIndex-=(topIndex>0?1:0);
      }
      break;
    case Canvas.DOWN:
      lastKeyCode = keyCode;
      if (selectable) {
        selectedIndex+=(selectedIndex<lineCount-1 ? 1 : 0);
        // Keeps the selection on the last visible row. With 5 visible rows and the selection
        // moving to 5, topIndex becomes 1.
        topIndex = topIndex + visibleRows <= selectedIndex ? selectedIndex
            - visibleRows + 1 : topIndex;
        updateAnimation();
      } else {
        // Stops once the last line is visible.
        topIndex+=(topIndex + visibleRows<lineCount ? 1 : 0);
      }
      break;
    case Canvas.RIGHT:
      // The pseudo-slider only reacts while scrollValue is above zero, and stays within
      // scrollMin..scrollMax.
      if (scrollValue > 0 && scrollValue<scrollMax) {
        scrollValue++;
        lastKeyCode = keyCode;
      }
      break;
    case Canvas.LEFT:
      if (scrollValue > 0 && scrollValue>scrollMin) {
        scrollValue--;
        lastKeyCode = keyCode;
      }
      break;
    case Canvas.FIRE:
      // FIRE (or key 5) triggers only a default command of type OK, and returns without
      // repainting.
      if (defaultCommand != null && defaultCommand.getCommandType() == Command.OK) {
        listener.commandAction(defaultCommand, App.canvas);
      }
      return;
    default:
      return;
    }
    repaint();
  }

  /**
   * Stops held-key repeat, restarts the blink cycle and clears digitMode; keyCode itself is not
   * used.
   */
  protected void resetKeyState(int keyCode) {
    lastKeyCode = 0;
    blinkTick = 0;
    digitMode = false;
  }

  // Draws a text box sized to the wrapped text, optionally shaded
  void paintBox(Graphics g, String text, int boxX, int boxY, int boxWidth,
      int boxHeight, boolean shaded, int anchor) {
    // Text must be non-empty, because wrapText returns null otherwise and its size is read below.
    boxX--;
    Vector lines = wrapText(text, boxWidth - 8, App.fontBold);
    // The height is recalculated from the wrapped line count and the box re-centered on the
    // requested middle. Asking for height 60 at y 100 with a 12-pixel font and 2 lines gives
    // height 34 at y 100 + 30 - 19 = 111.
    if (boxHeight != (App.fontBold.getLineHeight() + 1) * lines.size() + 8) {
      boxY = boxY + boxHeight / 2 - ((boxHeight
          = (App.fontBold.getLineHeight() + 1) * lines.size() + 8) / 2 + 2);
    }
    if (shaded) { // Draw shaded box
      for (int pos = 0; pos < boxHeight; pos++) {
        // Each row blends the red channel from 0xB50000 at the top to 0x760000 at the bottom, and
        // the mask keeps only the red byte.
        g.setColor((7733248 * pos + 11862016 * (boxHeight - pos)) / boxHeight
            & 0xFF0000);
        g.drawLine(boxX, boxY + pos, boxX + boxWidth - 1, boxY + pos);
      }
      g.setColor(0x000000); // Drop shadow
      g.drawRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
      g.setColor(textColor); // Main border
      g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
      // Short lines inside the top-left and bottom-right corners draw the bevel accents.
      g.drawLine(boxX + 2, boxY + 2, boxX + 2, boxY + 2); // Top left curve
      g.drawLine(boxX + 2, boxY + 4, boxX + 2, boxY + 8);
      g.drawLine(boxX + 4, boxY + 2, boxX + 12, boxY + 2);
      g.drawLine(boxX + boxWidth - 3, boxY + boxHeight - 3, boxX + boxWidth - 3,
          boxY + boxHeight - 3);
      g.drawLine(boxX + boxWidth - 3, boxY + boxHeight - 5, boxX + boxWidth - 3,
          boxY + boxHeight - 9);
      g.drawLine(boxX + boxWidth - 13, boxY + boxHeight - 3, boxX + boxWidth
          - 5, boxY + boxHeight - 3);
    }
    int textTop = boxY + 4;
    // Text is inset 4 pixels for left-anchored text, centered for HCENTER, and otherwise
    // right-aligned 4 pixels in from the right edge.
    int textLeft = boxX
        + ((anchor & Graphics.LEFT) > 0 ? 4
            : (anchor & Graphics.HCENTER) > 0 ? (boxWidth + 1) / 2
                : boxWidth - 4);
    setFont(App.fontBold);
    for (int index = 0; index < lines.size(); index++) {
      g.setColor(textColor);
      App.fontBold.drawText(g, (String)lines.elementAt(index), textLeft + 1,
          textTop + 1 + index * (App.fontBold.getLineHeight() + 1) - 1,
          anchor, 0);
    }
  }

  void paintBoxDefault(Graphics g, String text, int boxX, int boxY,
      int boxWidth, int boxHeight) {
    paintBox(g, text, boxX, boxY, boxWidth, boxHeight, true,
        Graphics.HCENTER | Graphics.TOP);
  }

  static void drawOutlinedText(Graphics g, String text, int x, int y,
      int anchor, int outlineColor, int fillColor) {
    // The text is drawn at four one-pixel offsets in the outline color and then once on top in the
    // fill color, all one pixel higher than y.
    y--;
    g.setColor(outlineColor);
    drawText(g, text, x - 1, y, anchor);
    drawText(g, text, x + 1, y, anchor);
    drawText(g, text, x, y + 1, anchor);
    drawText(g, text, x, y - 1, anchor);
    g.setColor(fillColor);
    drawText(g, text, x, y, anchor);
  }

  /**
   * Builds a stretchable bar from edgeTile. A 12-pixel left cap and a 12-pixel right cap surround
   * 10-pixel slices taken from the tile starting at column 12. Vertically it is split into halves:
   * the first half shows the tile's top rows and the second its bottom rows.
   */
  void paintEdgeStrip(Graphics g, int x, int y, int length, int lineHeight,
      boolean doEdges) {
    if (doEdges) {
      int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
      int segmentHeight = (lineHeight + 1) / 2;
      int cy = 0;
      int py = y;
      while (py < y + lineHeight - 1) {
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x, py, 12, segmentHeight);
        g.drawImage(edgeTile, x, py - cy, Graphics.LEFT | Graphics.TOP);
        int px = x + 12;
        while (px < x + length - 12) {
          g.setClip(clipX, clipY, clipW, clipH);
          g.clipRect(px, py,
              Math.min(10, x + length - 12
                  - px), segmentHeight);
          // Offsetting the image by 12 shows the tile's middle section in each slice; the last
          // slice is narrowed so it stops at the right cap.
          g.drawImage(edgeTile, px - 12, py - cy,
              Graphics.LEFT | Graphics.TOP);
          px += 10;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x + length - 12, py,
            12, segmentHeight);
        // Aligns the tile's right edge with the bar's end so the right cap appears there.
        g.drawImage(edgeTile, x + length - edgeTile.getWidth(),
            py - cy, Graphics.LEFT | Graphics.TOP);
        // Shifts the tile so the next band shows its last segmentHeight rows of 16. With
        // lineHeight 15 the halves are 8 rows, and the second shows tile rows 8-15.
        cy += 16 - segmentHeight;
        py += segmentHeight;
      }
      g.setClip(clipX, clipY, clipW, clipH);
    }
  }

  public void setCommandListener(CommandListener listener) {
    this.listener = listener;
  }

  /**
   * Priority 1 fills the right soft key (code -22), and any other priority fills the left one
   * (-21). A later add replaces the earlier command in that slot.
   */
  public void addCommand(Command command) {
    if (command != null) {
      if (command.getPriority() == 1) {
        defaultCommand = command;
      } else {
        secondaryCommand = command;
      }
    }
  }

  public void removeCommand(Command command) {
    if (command != null) {
      if (command.getPriority() == 1) {
        // Clears the slot only when it holds this exact command object.
        if (defaultCommand == command) {
          defaultCommand = null;
        }
      } else {
        if (secondaryCommand == command) {
          secondaryCommand = null;
        }
      }
    }
  }

  void paintCommands(Graphics g) {
    g.setClip(0, 0, /* WIDTH */ 176, /* HEIGHT */ 220);
    setFont(App.fontBold);
    int lineHeight = App.fontBold.getLineHeight() + 2;
    if (backgroundImage == null) { // Background shade
      g.setColor(backColor);
      g.fillRect(0, height - lineHeight, width, lineHeight);
    }
    // Labels are outlined in yellow on black when there is no background image, and in black
    // around white over an image.
    if (defaultCommand != null && defaultCommand.getLabel() != null) {
      drawOutlinedText(g, defaultCommand.getLabel(), 174,
          height - 2, Graphics.RIGHT | Graphics.BOTTOM,
          backgroundImage == null ? 0xEEEE00 : 0x000000,
          backgroundImage == null ? 0x000000 : 0xFFFFFF);
    }
    if (secondaryCommand != null && secondaryCommand.getLabel() != null) {
      drawOutlinedText(g, secondaryCommand.getLabel(), 2, height - 2,
          Graphics.LEFT | Graphics.BOTTOM,
          backgroundImage == null ? 0xEEEE00 : 0x000000,
          backgroundImage == null ? 0x000000 : 0xFFFFFF);
    }
  }

  /**
   * Mirrors paintMenu's layout (top 32, height 156, row spacing font height + 4), so it returns
   * the y of the selected row for the highlight to aim at.
   */
  int getCursorY() {
    int topY = 32;
    int drawHeight = 156;
    int lineHeight = App.fontBold.getLineHeight() + 4;
    int drawY = topY + (drawHeight - Math.min(visibleRows, lineCount)
        * lineHeight) / 2;
    return drawY + lineHeight * (selectedIndex - topIndex);
  }

  /**
   * Performs one animation step.
   */
  void updateAnimation() {
    if (transitionState != 0) { // Page transition
      if (transitionState == 2) {
        // The slide speeds up by doubling: slideX goes 4, 12, 28, 60, 124, 252. Once slideX
        // reaches 176 the state drops to 1 and slideX is fixed at 176. A menu page first jumps
        // straight to its border position.
        if (nextPage != null && slideX < 176) {
          if (slideX == 0) {
            slideSpeed = 4;
          }
          if (nextPage.selectable && slideX == 0) {
            slideX = 32 + tiles.getFrameWidth(16);
          } else {
            slideX += slideSpeed;
            slideSpeed *= 2;
          }
        } else {
          transitionState--;
          slideX = 176;
        }
      } else {
        int targetX = selectable ? (32 + tiles.getFrameWidth(16)) : 0;
        // Halves the distance to the resting position each step and snaps when within 4. Toward 0
        // from 176 this goes 88, 44, 22, 11, 5, 2, then 0.
        slideX = (slideX + targetX) / 2;
        if (slideX < (targetX + 4)) {
          slideX = targetX;
          transitionState = 0;
        }
      }
      repaint();
      // While the next page slides in, the slider, blink, repeat and input steps are skipped.
      if (transitionState == 2) {
        return;
      }
    } else {
      slideX = 0;
    }
    if (selectable) { // Slider
      int targetY = getCursorY();
      if (targetY != scrollY) {
        // The highlight moves halfway to its target each step and snaps when within 4 pixels. From
        // 32 toward 80 it goes 56, 68, 74, 77, then 80.
        if (scrollY > targetY - /* MOVE_LIMIT */ 4
            && scrollY < targetY + /* MOVE_LIMIT */ 4) {
          scrollY = targetY;
        } else {
          scrollY = (scrollY + targetY) / 2;
        }
        repaint();
      }
    } else if (twoLine) { // Blink the selected row
      blinkTick++;
      // Repaints only when bit 3 flips, once every 8 ticks.
      if ((blinkTick & 8) != ((blinkTick - 1) & 8)) {
        repaint();
      }
    } else if (lastKeyCode != 0 && // Repeat the held key
        blinkTick++ > 2) {
      if ((blinkTick & 1) != ((blinkTick - 1) & 1)) {
        keyPressed(lastKeyCode);
      }
    }
    // In input mode every step advances the auto-commit timer and repaints for the caret blink.
    if (inputMode) {
      tickInput();
      repaint();
    }
  }

  void paintTransition(Graphics g) {
    if (nextPage != null && transitionState == 2) { // Slide in the next page
      g.setClip(0, 0, /* WIDTH */ 176, /* HEIGHT */ 220);
      nextPage.paintTitle(g);
      drawVerticalBorder(g, slideX - tiles.getFrameWidth(16), 32, 156,
          16, 17, 18);
      // Content is clipped to the right of slideX, so the page is revealed from behind the border
      // strip drawn at its left edge.
      g.setClip(slideX, 0, 176 - slideX, 220);
      nextPage.paintContent(g);
    } else { // Slide this page back into place
      g.setClip(0, 0, /* WIDTH */ 176, /* HEIGHT */ 220);
      paintTitle(g);
      drawVerticalBorder(g, slideX - tiles.getFrameWidth(16), 32, 156,
          16, 17, 18);
      g.setClip(slideX, 0, 176 - slideX, 220);
      paintContent(g);
    }
  }

  static void drawText(Graphics g, String string, int x, int y, int anchor) {
    font.drawText(g, string, x, y, anchor);
  }

  /**
   * Draws an optional top cap, then repeats the middle tile down to the bottom cap, then draws the
   * bottom cap. A tile index of 0 or less skips that part. The caller's clip is restored at the
   * end.
   */
  static void drawVerticalBorder(Graphics g, int x, int y, int height,
      int topTile, int midTile, int bottomTile) {
    int clipx = g.getClipX();
    int clipy = g.getClipY();
    int clipw = g.getClipWidth();
    int cliph = g.getClipHeight();
    int ty = y;
    if (topTile > 0) {
      tiles.drawMapped(g, topTile, x, y);
      ty += tiles.getFrameHeight(topTile);
    }
    if (midTile > 0 && ty < y + height - tiles.getFrameHeight(bottomTile)) {
      int cliph2 = height - tiles.getFrameHeight(bottomTile);
      // Clips the middle run so its last tile cannot overlap the bottom cap.
      g.clipRect(x, y, tiles.getFrameWidth(midTile), cliph2);
      while (ty < y + cliph2) {
        tiles.drawMapped(g, midTile, x, ty);
        ty += tiles.getFrameHeight(midTile);
      }
    }
    if (bottomTile > 0) {
      g.setClip(clipx, clipy, clipw, cliph);
      tiles.drawMapped(g, bottomTile, x, y + height
          - tiles.getFrameHeight(bottomTile));
    }
    g.setClip(clipx, clipy, clipw, cliph);
  }

  /**
   * Horizontal version of drawVerticalBorder: left cap, repeated middle tile clipped short of the
   * right cap, then the right cap.
   */
  static void drawHorizontalBorder(Graphics g, int x, int y, int width,
      int leftTile, int midTile, int rightTile) {
    int clipx = g.getClipX();
    int clipy = g.getClipY();
    int clipw = g.getClipWidth();
    int cliph = g.getClipHeight();
    int tx = x;
    if (leftTile > 0) {
      tiles.drawMapped(g, leftTile, tx, y);
      tx += tiles.getFrameWidth(leftTile);
    }
    if (midTile > 0 && tx < x + width - tiles.getFrameWidth(rightTile)) {
      int clipw2 = width - tiles.getFrameWidth(rightTile);
      g.clipRect(x, y, clipw2, tiles.getFrameHeight(midTile));
      while (tx < x + clipw2) {
        tiles.drawMapped(g, midTile, tx, y);
        tx += tiles.getFrameWidth(midTile);
      }
    }
    if (rightTile > 0) {
      g.setClip(clipx, clipy, clipw, cliph);
      tiles.drawMapped(g, rightTile, x + width
          - tiles.getFrameWidth(rightTile), y);
    }
    g.setClip(clipx, clipy, clipw, cliph);
  }

  /**
   * Keypad 5 acts as FIRE; other codes use the canvas's game action, which can throw for invalid
   * codes.
   */
  static int mapKeyCode(int keyCode) {
    if (keyCode == Canvas.KEY_NUM5) // Key 5 acts as fire
     {
      return Canvas.FIRE;
    }
    return App.canvas.getGameAction(keyCode);
  }

  /**
   * Fills the area with 64x64 cells. Each cell is clipped to both the area and the cell, and the
   * image is drawn 128 pixels higher, so each cell shows source rows 128-191.
   */
  static void tileImage(Graphics g, int x, int y, int width, int height,
      Image image) {
    int clipx = g.getClipX();
    int clipy = g.getClipY();
    int clipw = g.getClipWidth();
    int cliph = g.getClipHeight();
    for (int tx = x; tx < x + width; tx += 64) {
      for (int ty = y; ty < y + height; ty += 64) {
        g.setClip(clipx, clipy, clipw, cliph);
        g.clipRect(x, y, width, height);
        g.clipRect(tx, ty, 64, 64);
        g.drawImage(image, tx, ty
            - 32 - 32
            - 64, Graphics.LEFT | Graphics.TOP);
      }
    }
    g.setClip(clipx, clipy, clipw, cliph);
  }

  /**
   * Fills the interior first and then draws the borders over it. The top is frames 10, 11 and 12,
   * both sides are frame 1, the bottom edge is frame 2, and the bottom corners are frames 3 and 4.
   */
  static void paintPanel(Graphics g, int left, int top, int width, int height,
      Image tile) {
    tileImage(g, left, top, width, height, tile);
    drawHorizontalBorder(g, left, top, width, 10, 11,
        12);
    drawVerticalBorder(g, left, top + tiles.getFrameHeight(10),
        height - tiles.getFrameHeight(10)
            - tiles.getFrameHeight(3), -1, 1,
        -1);
    drawVerticalBorder(g, left + width - tiles.getFrameWidth(1), top
        + tiles.getFrameHeight(12), height
        - tiles.getFrameHeight(12)
        - tiles.getFrameHeight(4), -1, 1,
        -1);
    drawHorizontalBorder(g, left, top + height
        - tiles.getFrameHeight(2), width, -1,
        2, -1);
    drawHorizontalBorder(g, left, top + height
        - tiles.getFrameHeight(3), width, 3,
        -1, 4);
  }

  /**
   * Like paintPanel, but with frames 7 and 8 as top corners, frames 13-15 along the bottom, and a
   * frame-2 edge one pixel above the top. Everything is clipped to the panel rectangle.
   */
  static void paintHeaderPanel(Graphics g, int left, int top, int width,
      int height, Image tile) {
    int clipx = g.getClipX();
    int clipy = g.getClipY();
    int clipw = g.getClipWidth();
    int cliph = g.getClipHeight();
    g.clipRect(left, top, width, height);
    tileImage(g, left, top, width, height, tile);
    drawHorizontalBorder(g, left, top - 1, width, -1,
        2, -1);
    drawHorizontalBorder(g, left, top, width, 7, -1,
        8);
    drawVerticalBorder(g, left, top + tiles.getFrameHeight(7),
        height - tiles.getFrameHeight(7)
            - tiles.getFrameHeight(13), -1,
        1, -1);
    drawVerticalBorder(g, left + width - tiles.getFrameWidth(1), top
        + tiles.getFrameHeight(8), height
        - tiles.getFrameHeight(8)
        - tiles.getFrameHeight(15), -1,
        1, -1);
    drawHorizontalBorder(g, left, top + height
        - tiles.getFrameHeight(14), width,
        13, 14,
        15);
    g.setClip(clipx, clipy, clipw, cliph);
  }

  void repaint() {
    App.canvas.repaint();
  }

  void serviceRepaints() {
    App.canvas.serviceRepaints();
  }

  public void onHide() {

  }

  /**
   * Returns the slide to the left edge, so the next slide-in restarts from zero with its initial
   * speed.
   */
  public void resetSlide() {
    slideX = 0;
  }
  
  /**
   * Static, so the change applies to every page's later drawText calls.
   */
  static void setFont(BitmapFont newFont) {
    font = newFont;
    }
  
  void startInput(String string, String title, int maxChars, boolean commit) {
    commitEachKey = commit;
    // String concatenation turns a null argument into the text "null".
    inputText = "" + string;
    inputTitle = "" + title;
    maxInputLength = maxChars;
    inputLineHeight = App.fontBold.getLineHeight();
    pendingKey = -1;
    charIndex = inputCount = caretTick = 0;
    inputMode = true;
    // Built once and kept for later sessions. The width of 1024 keeps each '\n'-separated group as
    // a single entry, giving 12 groups.
    if (keyGroups == null) {
      Vector keys = wrapText("0+\n_,@.-\':!?/1\nabcABC2\ndefDEF3\nghiGHI4"
          + "\njklJKL5\nmnoMNO6\npqrsPQRS7\ntuvTUV8\nwxyzWXYZ9"
          + "\n*\n #", 1024, App.fontBold);
      keyGroups = new String[keys.size()];
      keys.copyInto(keyGroups);
    }
  }
  
  private static void commitPendingKey() {
    // A pending character is dropped when the text is already at maxInputLength; either way
    // nothing stays pending afterward.
    if ((pendingKey >= 0) && (inputText.length() < maxInputLength)) {
      if (digitMode && pendingKey <= 9) {
        // Appending an int adds its decimal digits, so key 7 adds "7".
        inputText += pendingKey;
      }
      else {
        inputText += keyGroups[pendingKey].charAt(charIndex);
      }
    }
    pendingKey = -1;
  }
  
  static void tickInput() {
    // After more than 10 ticks without a keypress (inputKey resets the count), the pending
    // character is committed.
    if ((caretTick++) > 10) {
      commitPendingKey();
      caretTick = 0;
    }
  }
  
  static void resetCaretTick() {
    caretTick = 0;
  }
  
  /**
   * A pending character is cancelled first; only with nothing pending is the last committed
   * character removed.
   */
  static void backspace() {
    if (pendingKey >= 0) {
      pendingKey = -1;
    }
    else if (inputText.length() > 0) {
      inputText = inputText.substring(0, inputText.length() - 1);
    }
  }
  
  void inputKey(int keyCode) {
    int gameKey = 0;
    try {
      gameKey = mapKeyCode(keyCode);
    } catch (Exception e) {
    }
    // Only keys 0-9, star and pound enter characters; LEFT deletes, and other keys only reset the
    // caret timer.
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
      int keyIndex = -1;
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
        keyIndex = keyCode - Canvas.KEY_NUM0;
      } else if (keyCode == Canvas.KEY_STAR) {
        keyIndex = 10;
      } else if (keyCode == Canvas.KEY_POUND) {
        keyIndex = 11;
      }
      if (keyIndex >= 0) {
        // Pressing the same key again cycles through its group and wraps back to the first
        // character.
        if (keyIndex == pendingKey) {
          charIndex++;
          if (charIndex >= keyGroups[keyIndex].length()) {
            charIndex = 0;
            }
          } else {
          // Reserves a slot for the pending character that is about to be committed. With a
          // maximum of 8, 7 characters typed and one pending, a new key is ignored.
          if (inputText.length() < maxInputLength - (pendingKey >= 0 ? 1 : 0)) {
            commitPendingKey();
            pendingKey = keyIndex;
            charIndex = 0;
            }
          }
        digitMode = true;
        }
      // With commit-each-key on, the character is appended immediately instead of waiting for a
      // timeout or another key.
      if (commitEachKey) {
            commitPendingKey();
          }
    } else {
      if (gameKey == Canvas.LEFT) {
        backspace();
      }
    }
    resetCaretTick();
    repaint();
  }
  
  void paintInputField(Graphics g, int x, int y, int length) {
    setFont(App.fontBold);
    g.setColor(textColor);
    int stringWidth = App.fontBold.getTextWidth(inputText);
    int textEnd = stringWidth + 10;
    int clipx = x;
    // Once the text plus one "W" would not fit, the text is shifted left so its end leaves room
    // for one wide character. Length 152, text 150 and "W" 10 give an offset of -8.
    if (stringWidth + App.fontBold.getTextWidth("W") >= length) {
      clipx += length - stringWidth - App.fontBold.getTextWidth("W");
    }
    g.clipRect(x, y, length - 1, inputLineHeight + 1);
    drawText(g, inputText, clipx, y, Graphics.LEFT | Graphics.TOP);
    int cursorX = clipx + stringWidth;
    // A pending character is shown inverted after the text. Otherwise a 2-pixel caret shows for
    // the first 5 of every 10 ticks.
    if (pendingKey >= 0) {
      String nextChar = keyGroups[pendingKey].substring(charIndex, charIndex
          + 1);
      g.setColor(0xFFFFFF);
      g.fillRect(cursorX, y, App.fontBold.getTextWidth(nextChar), inputLineHeight);
      g.setColor(0x000000);
      drawText(g, nextChar, cursorX, y, Graphics.LEFT | Graphics.TOP);
    } else if (caretTick % 10 < 5) {
      g.setColor(0xFFFFFF);
      g.fillRect(cursorX, y, 2, inputLineHeight);
    }
  }
  
  static void paintInputBar(Graphics g, int x, int y, int length) {
    // The height covers the top and bottom border tiles plus one line of text and 4 pixels.
    paintPanel(g, x, y, length, tiles.getFrameHeight(10)
        + tiles.getFrameHeight(2) + inputLineHeight + 4, App.backImage);
  }
  
  void paintInput(Graphics g) {
    int titleY = 32;
    // Any page text is listed from y 32 and the input bar placed right below it. Without text, the
    // bar is centered vertically on the 220-pixel screen.
    if (lines != null) {
      setFont(App.fontRegular);
      int lineHeight = App.fontRegular.getLineHeight() + 1;
      g.setColor(textColor);
      for (int index = 0; index < lineCount; index++) {
        drawText(g, lines[topIndex + index],
            style == Graphics.LEFT ? 8 : 88, titleY, style
                | Graphics.TOP);
        titleY += lineHeight;
      }
    } else {
      titleY = (220 - tiles.getFrameHeight(11) - inputLineHeight
          - 4 - tiles.getFrameHeight(2)) / 2;
    }
    g.setColor(textColor);
    setFont(App.fontBold);
    paintInputBar(g, 4, titleY, 168);
    // The title is drawn after the bar so it sits over the bar's top border, with the field
    // starting just below that border.
    drawText(g, inputTitle, 16, titleY, Graphics.LEFT | Graphics.TOP);
    paintInputField(g, 16,
        titleY + tiles.getFrameHeight(10) + 2, 152);
  }
}
