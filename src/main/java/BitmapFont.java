/*
 * Draws text from a strip font: a .bin resource gives the character range, the line height and the
 * width of each character, and a palette PNG holds all glyphs side by side. To draw in a colour,
 * buildImage rewrites the PNG's opaque white palette entry, and optionally the entry before it as
 * an edge colour, recomputes that chunk's CRC and decodes a fresh Image. pageImage and colorImage
 * cache these images by colour. drawText and drawChar clip to one glyph cell and offset the strip
 * so only that glyph shows. The CRC table and running value are static and shared by all
 * instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
  // bit positions of the CRC-32 polynomial terms
  private static final byte polyBits[] = new byte[] {0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26};
  /**
   * Lookup table for the byte-at-a-time reflected CRC, filled by initCrcTable.
   */
  private static final int crcTable[] = new int[256];
  /**
   * Running CRC register; it is zero only before the table is built, so initCrcTable uses it as
   * its done flag.
   */
  private static int crc = 0;
  
  /**
   * Raw PNG bytes, patched in place by every buildImage call; pngPos stays zero until the first
   * chunk scan and then points at the recoloured palette entry.
   */
  byte[] pngData;
  int pngPos, paletteOffset = -1, paletteSize = -1;
  int minChar, maxChar, spacing, lineHeight, currentPage;
  String name;
  Image[] pages;
  /**
   * charOffsets[c] is the x of glyph c within the strip.
   */
  int[] pageIds, charWidths, charOffsets;
  int pageCount;
  
  Image currentImage, cachedImage;
  int cachedColor, cachedEdgeColor;
  
  public BitmapFont(String name) {
    initCrcTable();
    this.name = name;
    pageCount = 0;
    currentPage = -1;
    pages = new Image[5];
    pageIds = new int[5];
    charWidths = new int[256];
    charOffsets = new int[256];
    
    // Without the .bin file the font stays empty: minChar and maxChar are 0 and every width is 0,
    // so nothing draws.
    byte []data = App.readResource("/" + name + ".bin");
    
    if (data == null)
      return;
      
    pngData = App.readResource("/" + name + ".png");
    
    minChar = data[0] & 0xff;
    maxChar = data[1] & 0xff;
    lineHeight = data[2] & 0xff;
    int pos = 0;
    // Glyphs sit left to right in the strip, so each offset is the running total of earlier
    // widths; e.g. minChar 32 with widths 3 and 5 gives offset 0 for 32, 3 for 33 and 8 for 34.
    for (int c = minChar; c <= maxChar; c++) {
      charWidths[c] = data[3 + c - minChar];
      charOffsets[c] = pos;
      pos += charWidths[c];
    }
    spacing = 0;
  }
  
  /**
   * The argument is a colour used as a cache key; up to five recoloured images are kept, and
   * currentPage short-cuts a repeat request for the same colour.
   */
  Image pageImage(int page) {
    if (currentPage == page)
      return currentImage; 
    for (int i = 0; i < pageCount; i++)
      if (pageIds[i] == page) {
        currentPage = pageIds[i];
        currentImage = pages[i];
        if (currentImage == null)
          currentImage = pages[i] = buildImage(page, -1);
        return currentImage; 
      }
    
    // With all five slots in use, the last slot is reused, so the first four colours stay cached.
    if (pageCount == pages.length)
      pageCount--; // all slots taken: the last one takes the new colour
    currentImage = pages[pageCount] = buildImage(page, -1);
    pageIds[pageCount] = page;
    currentPage = page;
    pageCount++;
    return currentImage;
  }
  
  /**
   * Single-entry cache for a colour and edge colour pair; a negative edge colour falls back to the
   * plain-colour cache.
   */
  Image colorImage(int color, int edgeColor) {
    if (cachedImage != null && cachedColor == color && cachedEdgeColor == edgeColor)
      return cachedImage; 
    if (edgeColor < 0)
      return pageImage(color); 
    cachedImage = buildImage(color, edgeColor);
    cachedColor = color;
    cachedEdgeColor = edgeColor;
    return cachedImage;
  }
  
  public static void writeInt(int value, byte[] b, int offset) {
    b[offset + 0] = (byte)(value >> 24);
    b[offset + 1] = (byte)(value >> 16);
    b[offset + 2] = (byte)(value >> 8);
    b[offset + 3] = (byte)(value);
  }
  
  public static int readInt(byte[] b, int offset) {
    return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
  }
  
  
  /**
   * Any failure, e.g. no PNG loaded, returns null.
   */
  Image buildImage(int color, int edgeColor) {
    try {
      // On the first call, walk the chunks after the 8-byte PNG signature; each has a 4-byte
      // length, a 4-byte type, the data and a 4-byte CRC, hence the step of chunkSize + 4 after
      // the type.
      if (pngPos == 0) {
        int trnsPos = -1, trnsSz = -1;
        pngPos = 8;
        
        while (pngPos < pngData.length) {
          int chunkSize = readInt(pngData, pngPos);
          pngPos += 4;
          String tag = new String(pngData, pngPos, 4);
          pngPos += 4;
          if (tag.compareTo("PLTE") == 0) {
            paletteOffset = pngPos;
            paletteSize = chunkSize;
          }
          if (tag.compareTo("tRNS") == 0) {
            trnsPos = pngPos;
            trnsSz = chunkSize;
          }
          
          pngPos += chunkSize + 4;
        }
        // find an opaque white palette entry to recolour
        if (paletteOffset > 0)
          for (int i = 0; i < paletteSize / 3; i++) {
            // Entries whose tRNS alpha is below 255 are skipped; with no tRNS chunk trnsSz is -1,
            // so every entry counts as opaque.
            if (i < trnsSz && (pngData[trnsPos + i] & 0xFF) != 255)
              continue;

            // The loop leaves pngPos at the matching entry, or at the last entry tried if none
            // matches; later calls skip the scan because pngPos is now nonzero.
            pngPos = paletteOffset + i * 3;
            if ((pngData[pngPos] & 0xFF) == 0xFF
             && (pngData[pngPos + 1] & 0xFF) == 0xFF
             && (pngData[pngPos + 2] & 0xFF) == 0xFF)
              break;
          }
      }

      if (pngPos != 0) {
        pngData[pngPos] = (byte)(color >> 16);
        pngData[pngPos + 1] = (byte)(color >> 8);
        pngData[pngPos + 2] = (byte)(color);
      } 
      
      // The edge colour goes into the palette entry just before the recoloured one.
      if (edgeColor >= 0) {
        pngData[pngPos - 3] = (byte)(edgeColor >> 16);
        pngData[pngPos - 2] = (byte)(edgeColor >> 8);
        pngData[pngPos - 1] = (byte)(edgeColor);
      }
      
      // PNG's chunk CRC covers the 4 type bytes plus the data, so it starts 4 bytes before the
      // palette data, and the result overwrites the CRC that follows it.
      updateCrc(pngData, paletteOffset - 4, paletteSize + 4);
      writeInt(getCrc(), pngData, paletteOffset + paletteSize);
    
      return Image.createImage(pngData, 0, pngData.length);
    } catch (Throwable throwable) {
      return null;
    }
  }
  
  public int getLineHeight() {
    return lineHeight;
  }
  
  /**
   * Characters outside the loaded range have width 0.
   */
  public int getCharWidth(char ch) {
    int c = toGlyphIndex(ch);
    if (c < minChar || c > maxChar) {
      return 0;
    } else {
      return charWidths[c];
    }
  }
  
  /**
   * Each character adds its width plus spacing, the last one included.
   */
  public int getTextWidth(String str) {
    int width = 0;
    for (int i = 0; i < str.length(); i++)
      width += getCharWidth(str.charAt(i)) + spacing;
    return width;
  } 
  
  /**
   * Codes 192 to 254 come back unchanged after both shifts, and codes from 1040 up are moved down
   * to start at 192 (1040 gives 192, 1103 gives 255); anything still at 256 or above returns -1.
   */
  int toGlyphIndex(int ch) {
    if (ch >= 192 && ch < 255)
      ch = ch - 192 + 1040;
    if (ch >= 1040)
      ch = ch - 1040 + 128 + 64;
    if (ch < charWidths.length)
      return ch;
    return -1;
  }
  
  public void drawText(Graphics g, String str, int x, int y, int anchor) {
    drawText(g, str, x, y, anchor, -1);
  }
  public void drawText(Graphics g, String str, int x, int y, int anchor, int edgeColor) {
    Image img;
    if (edgeColor >= 0)
      img = colorImage(g.getColor(), edgeColor);
    else
      img = pageImage(g.getColor());
    
    
    // Anchors shift the top-left corner: HCENTER subtracts half the text width, RIGHT the full
    // width, VCENTER half the line height, BOTTOM the full line height.
    if ((anchor & Graphics.HCENTER) != 0)
      x -= getTextWidth(str) / 2;
    else if ((anchor & Graphics.RIGHT) != 0)
      x -= getTextWidth(str);
    if ((anchor & Graphics.VCENTER) != 0)
      y -= lineHeight / 2;
    else if ((anchor & Graphics.BOTTOM) != 0)
      y -= lineHeight;

    int clipX = g.getClipX(), clipY = g.getClipY();
    int clipW = g.getClipWidth(), clipH = g.getClipHeight();
    
    for (int i = 0; i < str.length(); i++) {
      int c = toGlyphIndex(str.charAt(i));
      if (c >= 0) {
        int w = charWidths[c];
        if (w == 0)
          continue;
        int xOffset = charOffsets[c];
        
        // clipRect only narrows the clip, so the caller's clip is restored before each glyph's
        // cell is cut from it, and once more after the loop.
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x, y, w, lineHeight);
        
        // Shifting the strip left by the glyph's offset puts that glyph at x; the clip hides its
        // neighbours.
        g.drawImage(img, x - xOffset, y, Graphics.LEFT | Graphics.TOP);
        
        x += w + spacing;
      }
    }
    
    g.setClip(clipX, clipY, clipW, clipH);
  }
  
  public void drawChar(Graphics g, char chr, int x, int y, int anchor, int edgeColor) {
    // colorImage also handles a negative edge colour by falling back to the plain-colour cache.
    Image img = colorImage(g.getColor(), edgeColor);
    int c = toGlyphIndex(chr);
    if (c < 0)
      return;
    
    int w = charWidths[c];
    if (w == 0)
      return;
    
    if ((anchor & Graphics.HCENTER) != 0)
      x -= w / 2;
    else if ((anchor & Graphics.RIGHT) != 0)
      x -= w;
    if ((anchor & Graphics.VCENTER) != 0)
      y -= lineHeight / 2;
    else if ((anchor & Graphics.BOTTOM) != 0)
      y -= lineHeight;
    
    int clipX = g.getClipX(), clipY = g.getClipY();
    int clipW = g.getClipWidth(), clipH = g.getClipHeight();
    
    int xOffset = charOffsets[c];
    
    g.clipRect(x, y, w, lineHeight);
    
    g.drawImage(img, x - xOffset, y, Graphics.LEFT | Graphics.TOP);
    
    g.setClip(clipX, clipY, clipW, clipH);
  }
  
  /**
   * The register starts at all ones and getCrc returns its complement, as the standard CRC-32 used
   * by PNG requires.
   */
  public static void resetCrc() { crc = -1; }
  public static int getCrc() { return ~crc; }
  
  public static void updateCrc(byte b) {
    crc = crcTable[(crc ^ b) & 0xff] ^ ((crc >> 8) & 0x00ffffff);
  }
  
  /**
   * Resets before summing, so each call yields the CRC of just that range.
   */
  public static void updateCrc(byte[] b, int offset, int length) {
    resetCrc();
    for (int i = 0; i < length; ++i)
      updateCrc(b[i + offset]);
  }
  
  /**
   * The body runs once: afterwards resetCrc leaves crc at -1, which is nonzero.
   */
  static void initCrcTable() {
    if (crc != 0)
        return;

    resetCrc();

    int polynomial = 0;
    // Each listed term sets the bit at 31 minus its position, giving the bit-reversed polynomial
    // that the right-shifting loop below needs.
    for(int i = 0; i < 14; i++)
        polynomial |= 1 << (31 - polyBits[i]);

    for (int i = 0; i < 256; i++) {
        int c = i;
        for (int k = 0; k < 8; k++)
            c = (c & 1) != 0 ? polynomial ^ (c >> 1 & 0x7fffffff) : c >> 1 & 0x7fffffff;

        crcTable[i] = c;
    }      
  }
}
