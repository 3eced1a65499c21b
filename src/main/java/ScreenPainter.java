/*
 * Supplies the drawing, text, resource-loading and record-storage helpers for a 176×208 MIDP
 * screen. Binary readers share one `cursor` field: each call continues where the last one stopped,
 * so a caller resets `cursor` before parsing a new buffer. Image sheets are paired with rows of
 * region rectangles, and `drawTransformed` is the one place that cuts a region out, optionally
 * rotates or flips it, and anchors it. Sprite, digit, arrow and dialog drawing all pass through
 * it. Text drawing depends on `GameCanvas.font` and on the `graphics` field being set first, and
 * `accessRecord` opens the record store lazily and fills it with blank records when it is empty.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ScreenPainter {
   /**
    * Receives the error text when a record-store operation fails.
    */
   GameCanvas owner;
   /**
    * Set by each `drawTransformed` call and reused by `drawImageRotated`.
    */
   DirectGraphics directGraphics;
   Graphics graphics;
   /**
    * Shared read/write position for every binary reader below; each reader advances it past what
    * it consumed.
    */
   public int cursor;
   public int maxFoeLevel;
   /**
    * Row 0 keeps a part's transform, and row 1 swaps each transform with its horizontally flipped
    * counterpart (0↔4, 1↔5, …), for mirrored sprites.
    */
   private byte[][] mirrorMap = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {4, 5, 6, 7, 0, 1, 2, 3}};
   /**
    * Multiplies a sprite part's x offset: unchanged when not mirrored, negated when mirrored.
    */
   private byte[] mirrorSigns = new byte[]{1, -1};
   /**
    * Anchors for sprite parts: 20 is TOP|LEFT normally and 24 is TOP|RIGHT when mirrored, so a
    * flipped part grows leftward from its point.
    */
   private int[] mirrorOffsets = new int[]{20, 24};
   /**
    * The same eight transform cases written as DirectGraphics values, in a different angle order
    * from `transformAngles`.
    */
   final short[] transformCodes = new short[]{0, 90, 180, 270, 8192, 8282, 8372, 8462};
   /**
    * Maps a transform index to the DirectGraphics manipulation value used by `drawTransformed`;
    * values from 8192 upward include the horizontal-flip bit.
    */
   private static short[] transformAngles = new short[]{0, 270, 180, 90, 8192, 8462, 8372, 8282};
   /**
    * Per transform index, the first two entries map (x, y) to the rotated x and entries 3 and 4
    * map it to the rotated y; for example, row 2 {-1,0,…,0,-1} negates both axes for a 180° turn.
    */
   private static int[][] transformMatrix = new int[][]{{1, 0, 0, 0, 1, 0}, {0, -1, 0, 1, 0, 0}, {-1, 0, 0, 0, -1, 0}, {0, 1, 0, -1, 0, 0}, {-1, 0, 0, 0, 1, 0}, {0, -1, 0, -1, 0, 0}, {1, 0, 0, 0, -1, 0}, {0, 1, 0, 1, 0, 0}};
   private int transform;
   private int imageWidth;
   private int imageHeight;
   private int drawX;
   private int drawY;
   private int boundsX;
   private int boundsY;
   private int rotatedWidth;
   private int rotatedHeight;
   private int originX;
   private int originY;
   /**
    * Left edge of a title wider than its clip window, moved each frame by `drawScrollingTitle`.
    */
   public int textX = 88;
   public String message = "";
   /**
    * X position of the marquee text, moved each frame by `drawScrollingLabel`; it starts just past
    * the right edge.
    */
   public int scrollX = 176;
   public StringBuffer[] lines;
   /**
    * Set by `drawPagedList` to the number of pages; `currentPage` selects which page it draws.
    */
   public byte pageCount = 0;
   public byte currentPage = 0;
   private Image uiImage;
   private byte[][] uiRegions;
   private Image itemImage;
   private byte[][] itemRegions;
   /**
    * Ranges from -range to range and sets how far `drawPulseRect` grows its rectangle.
    */
   private byte pulsePhase;
   /**
    * Cycles from -3 to 4 and offsets the arrows in `drawArrows`.
    */
   public byte blinkPhase = 0;
   /**
    * Step counters for `drawWipe`: index 0 for the bottom-up wipe and index 1 for the top-down
    * one.
    */
   public byte[] animSteps = new byte[]{0, 0, 0, 0};
   /**
    * Holds the 200-byte blank record only while `initRecords` runs; it is null afterwards.
    */
   public byte[] recordBuffer;
   public byte[] spareBuffer;
   private RecordStore recordStore;
   private String storeName = "pk4_baijin";
   public String[] menuItems;
   private static Random random = new Random();
   public int petSlideX;
   public int petSlideY;
   public byte slotX;
   public byte slotY;
   public byte cursorRow;
   public byte cursorCol;
   public byte rowCursor;
   public byte[] tabSelection = new byte[3];
   public byte[] tabScrollTop = new byte[3];
   public byte selectedIndex = 0;
   public byte scrollTop = 0;

   /**
    * Decodes big-endian byte pairs from the start of data; for example, bytes 0x01,0x2C give 300,
    * and a trailing odd byte is ignored.
    */
   public final short[] readShorts(byte[] data) {
      this.cursor = 0;
      short[] values = new short[data.length >> 1];

      for(int index = 0; index < values.length; ++index) {
         values[index] = this.readValue(data, 2);
      }

      return values;
   }

   /**
    * Inverse of `readShorts`: each short becomes its high byte followed by its low byte, so the
    * output is twice the length and `cursor` ends at that length.
    */
   public final byte[] writeShorts(short[] values) {
      this.cursor = 0;
      byte[] data = new byte[values.length << 1];

      for(int index = 0; index < values.length; ++index) {
         short value = values[index];
         data[this.cursor++] = (byte)(value >> 8);
         data[this.cursor++] = (byte)value;
      }

      return data;
   }

   // mode 0: signed byte, 1: byte plus 100, 2: big-endian short, otherwise little-endian short
   private short readValue(byte[] data, int mode) {
      // Mode 0 sign-extends, so a byte of 0xFF reads as -1.
      if (mode == 0) {
         return (short)data[this.cursor++];
      } else if (mode == 1) {
         // Mode 1 adds 100 to the signed byte, so byte 5 reads as 105.
         return (short)(data[this.cursor++] + 100);
      } else {
         // For bytes 0x01,0x02, mode 2 yields 258 and any other mode yields 513; both consume two
         // bytes.
         return mode == 2 ? (short)((data[this.cursor++] & 255) << 8 | data[this.cursor++] & 255) : (short)((data[this.cursor++] & 255) | (data[this.cursor++] & 255) << 8);
      }
   }

   /**
    * Reads one length-prefixed block from a resource: with index -1 the file starts with a short
    * length and its bytes, and otherwise a one-byte header is skipped, followed by index blocks,
    * each skipped by its own short length. On any exception it prints the trace and returns
    * `data`, which is null if the failure came before allocation.
    */
   final byte[] loadResource(String path, int index) {
      byte[] data = null;

      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString()));
         if (index > -1) {
            stream.readByte();

            for(byte skipped = 0; skipped < index; ++skipped) {
               stream.skip(stream.readShort());
            }
         }

         // The length is a signed big-endian short, so a block can hold at most 32767 bytes.
         data = new byte[stream.readShort()];
         stream.read(data);
         stream.close();
         return data;
      } catch (Exception e) {
         e.printStackTrace();
         return data;
      }
   }

   /**
    * Reads a row count and then, for each row, a column count and that many values, with the
    * counts decoded by `mode`. Values are big-endian when mode is 2; otherwise mode -1 makes them
    * little-endian shorts. With mode 1, a stored count byte of 0 yields 100 rows.
    */
   public final short[][] readShortGrid(byte[] data, int mode) {
      short[][] grid = new short[this.readValue(data, mode)][];

      for(int row = 0; row < grid.length; ++row) {
         short[] values = new short[this.readValue(data, mode)];

         for(int column = 0; column < values.length; ++column) {
            values[column] = this.readValue(data, mode == 2 ? 2 : -1);
         }

         grid[row] = values;
      }

      return grid;
   }

   /**
    * Reads a big-endian count followed by that many grids, and every count and value inside them
    * is big-endian as well.
    */
   public final short[][][] readShortCube(byte[] data, int mode) {
      short[][][] cube = new short[this.readValue(data, 2)][][];

      for(int index = 0; index < cube.length; ++index) {
         cube[index] = this.readShortGrid(data, 2);
      }

      return cube;
   }

   /**
    * The length byte is signed, so a row holds at most 127 bytes; a negative length throws
    * `NegativeArraySizeException`.
    */
   public final byte[] readBytes(byte[] data) {
      byte[] values = new byte[data[this.cursor++]];

      for(byte index = 0; index < values.length; ++index) {
         values[index] = data[this.cursor++];
      }

      return values;
   }

   /**
    * The row count is also a signed byte and is read before the rows.
    */
   public final byte[][] readByteRows(byte[] data) {
      byte[][] rows = new byte[data[this.cursor++]][];

      for(byte index = 0; index < rows.length; ++index) {
         rows[index] = this.readBytes(data);
      }

      return rows;
   }

   public final byte[][][] readByteCube(byte[] data) {
      byte count = data[this.cursor++];
      // The count is taken as an unsigned byte, so 0xC8 gives 200 rows rather than -56.
      byte[][][] cube = new byte[count < 0 ? count + 256 : count][][];

      for(int index = 0; index < cube.length; ++index) {
         cube[index] = this.readByteRows(data);
      }

      return cube;
   }

   /**
    * Each string is an unsigned length byte followed by that many big-endian UTF-16 units; a
    * length of 3 consumes 7 bytes including the length byte.
    */
   public final StringBuffer[] readStrings(byte[] data) {
      byte count = data[this.cursor++];
      StringBuffer[] strings = new StringBuffer[count < 0 ? count + 256 : count];

      for(int index = 0; index < strings.length; ++index) {
         int length;
         if ((length = data[this.cursor]) < 0) {
            length += 256;
         }

         strings[index] = new StringBuffer(decodeUtf16(data, this.cursor + 1, length));
         this.cursor += 1 + (length << 1);
      }

      return strings;
   }

   public final StringBuffer[][] readStringTable(byte[] data) {
      // The table size is a signed byte, unlike the unsigned count inside `readStrings`.
      StringBuffer[][] table = new StringBuffer[data[this.cursor++]][];

      for(byte index = 0; index < table.length; ++index) {
         table[index] = this.readStrings(data);
      }

      return table;
   }

   public static String decodeUtf16(byte[] data, int offset, int length) {
      StringBuffer buffer = new StringBuffer();

      for(int index = 0; index < length; ++index) {
         // The sign-extended high byte shifted by 8 only sets bits above 16, which the char cast
         // drops; bytes 0x4E,0x2D give char 0x4E2D.
         buffer.append((char)(data[offset + (index << 1)] << 8 | 255 & data[offset + (index << 1) + 1]));
      }

      return buffer.toString();
   }

   /**
    * Breaks text into lines no wider than maxWidth pixels, ignoring the width of two-character
    * "#x" tags, and returns only the filled lines. The text must produce at most 30 lines. With
    * maxWidth 0, each visible character becomes its own line.
    */
   public final StringBuffer[] wrapText(String text, int maxWidth) {
      StringBuffer[] lines = new StringBuffer[30];
      byte lineIndex = -1;
      boolean lineDone = false;
      StringBuffer line = new StringBuffer();
      StringBuffer remaining = new StringBuffer(text);
      short length = (short)text.length();
      byte colorTags = 0;
      // The pixel width of one tag; the limit is raised by this amount for each tag on the current
      // line, so tags don't shorten the visible text.
      byte tagWidth = (byte)GameCanvas.font.stringWidth("#0");
      String colorTag = "";

      for(int position = 0; position < length; ++position) {
         if (remaining.charAt(0) == '#') {
            // "#n" breaks the line, any other "#x" is a color tag carried over to the next line
            if (remaining.charAt(1) == 'n') {
               lineDone = true;
            } else {
               colorTag = new StringBuffer().append("#").append(remaining.charAt(1)).toString();
               line.append(colorTag);
               ++colorTags;
            }

            remaining.deleteCharAt(0);
            remaining.deleteCharAt(0);
            // Together with the loop increment, this skips both characters of the tag.
            ++position;
         } else {
            line.append(remaining.charAt(0));
            if (maxWidth == 0 || GameCanvas.font.stringWidth(line.toString()) > maxWidth + tagWidth * colorTags) {
               if (maxWidth != 0) {
                  // The character that overflowed is removed from this line and, because position
                  // is stepped back, it begins the next line.
                  --position;
                  line.deleteCharAt(line.length() - 1);
                  lineDone = true;
               } else {
                  remaining.deleteCharAt(0);
                  lineDone = true;
               }
            } else {
               remaining.deleteCharAt(0);
            }
         }

         // Flushes the last partial line once the final character has been consumed.
         if (position == length - 1 && !lineDone) {
            lineDone = true;
         }

         if (lineDone) {
            ++lineIndex;
            // The new line starts with the most recent color tag, so that tag is the one counted
            // against its width.
            colorTags = (byte)(colorTag.length() == 0 ? 0 : 1);
            lineDone = false;
            lines[lineIndex] = line;
            line = new StringBuffer();
            line.append(colorTag);
         }
      }

      StringBuffer[] result = new StringBuffer[lineIndex + 1];
      System.arraycopy(lines, 0, result, 0, lineIndex + 1);
      return result;
   }

   /**
    * Decodes little-endian UTF-16 after a two-byte header and splits the text at '\n'; the newline
    * characters are not included in the lines. Returns null if decoding throws.
    */
   public static String[] readLines(byte[] data) {
      try {
         StringBuffer buffer = new StringBuffer("");
         int index = 2;

         // little-endian UTF-16 after a two byte header
         while(index < data.length) {
            int low;
            if ((low = data[index++]) < 0) {
               low += 256;
            }

            int high;
            if ((high = data[index++]) < 0) {
               high += 256;
            }

            // low + (high << 8) rebuilds the unit; bytes 0x41,0x00 give 'A'.
            buffer.append((char)(low + (high << 8)));
         }

         String text = buffer.toString();
         Vector lines = new Vector();
         int start = 0;
         int end = 0;

         // `end` runs in step with position, so substring(start, end) stops just before each
         // newline, and `start` moves past it.
         for(int position = 0; position < text.length(); ++position) {
            if (text.charAt(position) == '\n' || position == text.length()) {
               lines.addElement(text.substring(start, end));
               start = end + 1;
            }

            ++end;
         }

         String[] result = new String[lines.size()];

         for(int line = 0; line < lines.size(); ++line) {
            result[line] = (String)lines.elementAt(line);
         }

         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Loads images named prefix0 through prefix5 as ".png" resources; any image that fails to load
    * is null in the array.
    */
   public final Image[] loadImages(int count, String prefix) {
      Image[] images = new Image[6];

      for(short index = 0; index < images.length; ++index) {
         images[index] = loadImage(new StringBuffer().append(prefix).append(index).toString());
      }

      return images;
   }

   /**
    * Resolves the name to an absolute "/name.png" resource and returns null instead of throwing
    * when creation fails.
    */
   public static Image loadImage(String name) {
      try {
         return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Draws the rectangle (regionX, regionY, regionWidth, regionHeight) of image at (x, y) with an
    * anchor and one of the eight transforms. The whole image is drawn rotated, shifted so the
    * rotated region lands on the destination, and clipped to that destination rectangle. The clip
    * is restored afterwards.
    */
   public final void drawTransformed(Image image, int regionX, int regionY, int regionWidth, int regionHeight, int x, int y, int anchor, int transform, Graphics target) {
      this.imageWidth = image.getWidth();
      this.imageHeight = image.getHeight();
      this.transform = transform;
      // The region's origin and size are mapped through the same matrix row as the image size, so
      // all three are in rotated space.
      this.drawX = regionX * transformMatrix[this.transform][0] + regionY * transformMatrix[this.transform][1];
      this.drawY = regionX * transformMatrix[this.transform][3] + regionY * transformMatrix[this.transform][4];
      this.boundsX = regionWidth * transformMatrix[this.transform][0] + regionHeight * transformMatrix[this.transform][1];
      this.boundsY = regionWidth * transformMatrix[this.transform][3] + regionHeight * transformMatrix[this.transform][4];
      this.rotatedWidth = this.imageWidth * transformMatrix[this.transform][0] + this.imageHeight * transformMatrix[this.transform][1];
      this.rotatedHeight = this.imageWidth * transformMatrix[this.transform][3] + this.imageHeight * transformMatrix[this.transform][4];
      this.directGraphics = DirectUtils.getDirectGraphics(target);
      this.originX = this.drawX;
      this.originY = this.drawY;
      // A negative rotated size means the axis is reversed, so the region's first pixel in rotated
      // space is at the far side; for a 180° turn of a 100-wide image with region x 10 and width
      // 20, originX = -20 - 10 + 100 = 70.
      if (this.boundsX < 0) {
         this.originX = this.boundsX + this.drawX - this.rotatedWidth;
      }

      if (this.boundsY < 0) {
         this.originY = this.boundsY + this.drawY - this.rotatedHeight;
      }

      // The absolute rotated size is the on-screen width and height.
      int width = this.boundsX;
      int height = this.boundsY;
      if (this.boundsX < 0) {
         width = -this.boundsX;
      }

      if (this.boundsY < 0) {
         height = -this.boundsY;
      }

      // anchor bits: 32 bottom, 2 vertical center, 8 right, 1 horizontal center
      int left = x;
      int top = y;
      if ((anchor & 32) != 0) {
         top = y - height;
      }

      if ((anchor & 2) != 0) {
         top = y - (height >> 1);
      }

      if ((anchor & 8) != 0) {
         left = x - width;
      }

      if ((anchor & 1) != 0) {
         left = x - (width >> 1);
      }

      // The caller's clip is saved because `clipRect` only narrows it, and `setClip` puts it back.
      int[] clip = new int[]{target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight()};
      target.clipRect(left, top, width, height);
      if (transform == 0) {
         // Anchor 20 is TOP|LEFT, so subtracting the origin places the region's corner at (left,
         // top).
         target.drawImage(image, left - this.originX, top - this.originY, 20);
      } else {
         this.directGraphics.drawImage(image, left - this.originX, top - this.originY, 20, transformAngles[transform]);
      }

      target.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   /**
    * Draws a fixed prompt string centred at (88, 190) with anchor 33 (BOTTOM|HCENTER) in white
    * style 0, whatever arguments are passed.
    */
   public final void drawPrompt(int x, int y, int width, int height) {
      this.drawStyledText("按0键继续", 88, 190, 33, 0, 0);
   }

   /**
    * Draws text with a one-pixel shadow in a style-dependent color pair, shifted down 1 pixel.
    * Outline 0 draws the shadow on all four sides, 1 only right and below, and 2 or more draws no
    * shadow. A style outside 0–10, such as -1, keeps the initial pair.
    */
   public final void drawStyledText(String text, int x, int y, int anchor, int style, int outline) {
      int shadowColor = 13281366;
      int textColor = 3676168;
      ++y;
      switch(style) {
      case 0:
         shadowColor = 0;
         textColor = 16777215;
         break;
      case 1:
         shadowColor = 4522353;
         textColor = 2555860;
         break;
      case 2:
         shadowColor = 141824;
         textColor = 1887515;
         break;
      case 3:
         shadowColor = 14961;
         textColor = 6724095;
         break;
      case 4:
         shadowColor = 3866750;
         textColor = 11363839;
         break;
      case 5:
         shadowColor = 2233603;
         textColor = 16620604;
         break;
      case 6:
         shadowColor = 8075577;
         textColor = 16189448;
         break;
      case 7:
         shadowColor = 4467457;
         textColor = 16771584;
         break;
      case 8:
         shadowColor = 10122756;
         textColor = 16773941;
         break;
      case 9:
         shadowColor = 11563064;
         textColor = 3676168;
         break;
      case 10:
         shadowColor = 1311269;
         textColor = 13158600;
         break;
      default:
         break;
      }

      // The shadow copies go down first so the main text is drawn over them.
      this.graphics.setColor(shadowColor);
      if (outline < 1) {
         this.graphics.drawString(text, x - 1, y, anchor);
         this.graphics.drawString(text, x, y - 1, anchor);
      }

      if (outline < 2) {
         this.graphics.drawString(text, x + 1, y, anchor);
         this.graphics.drawString(text, x, y + 1, anchor);
      }

      this.graphics.setColor(textColor);
      this.graphics.drawString(text, x, y, anchor);
   }

   // "#d" switches to style d - 1 for the following text
   public final byte drawMarkupText(String text, int x, int y, int style, int outline) {
      short offset = 0;
      byte start = 0;

      byte mark;
      do {
         // Positions are held in bytes, so text longer than 127 characters won't index correctly.
         if ((mark = (byte)text.indexOf("#", start)) != -1) {
            String segment = text.substring(start, mark);
            this.drawStyledText(segment, x + offset, y, 0, style, outline);
            offset = (short)(offset + GameCanvas.font.stringWidth(segment));
            // The character after '#' must be a digit, or `parseInt` throws
            // `NumberFormatException`.
            style = (byte)(Integer.parseInt(text.substring(mark + 1, mark + 2)) - 1);
            start = (byte)(mark + 2);
         } else {
            this.drawStyledText(text.substring(start, text.length()), x + offset, y, 0, style, outline);
         }
      } while(mark != -1);

      return (byte)style;
   }

   /**
    * Counts every '#' in the text and returns that count times the width of "#1", which callers
    * subtract to get the visible width of marked-up text.
    */
   public final short markupWidth(String text) {
      short tagCount = 0;
      short position = 0;
      short mark = (short)text.indexOf("#", 0);

      while(mark != -1) {
         position = (short)(mark + 1);
         // The next search starts after the tag's '#'; a match at 0 is forced to 1.
         if ((mark = (short)text.indexOf("#", position)) == 0) {
            mark = 1;
         }

         ++tagCount;
      }

      return (short)(GameCanvas.font.stringWidth("#1") * tagCount);
   }

   /**
    * A title wider than 148 visible pixels scrolls left 2 pixels per call and restarts at x 60
    * once its right end passes x 28. A narrower title is centred: width 100 gives (176 - 100) >> 1
    * = 38. It always draws at row 190 inside a 148×19 clip, then resets the clip to the full
    * 176×208 screen.
    */
   public final void drawScrollingTitle(String text, int x, int y, int anchor, int style, int outline) {
      short width;
      if ((width = (short)(GameCanvas.font.stringWidth(text) - this.markupWidth(text))) > 148) {
         this.textX -= 2;
         if (this.textX + width < 28) {
            this.textX = 60;
         }
      } else {
         this.textX = 176 - width >> 1;
      }

      this.graphics.clipRect(14, 190, 148, 19);
      this.drawMarkupText(text, this.textX, 190, 0, 0);
      this.graphics.setClip(0, 0, 176, 208);
   }

   /**
    * A marquee that moves left 2 pixels per call and jumps back to x 177 once its right end is
    * left of twice the margin. It is clipped to a 19-pixel band inset by margin on each side.
    */
   public final void drawScrollingLabel(String text, int y, int margin, int style, int anchor, int outline) {
      short width = (short)GameCanvas.font.stringWidth(text);
      this.scrollX -= 2;
      if (this.scrollX + width < margin << 1) {
         this.scrollX = 177;
      }

      this.graphics.clipRect(margin, y, 176 - (margin << 1), 19);
      this.drawStyledText(text, this.scrollX, y, 0, style, 0);
      this.graphics.setClip(0, 0, 176, 208);
   }

   /**
    * The frame is 12 pixels plus 14 per line tall, and each line is drawn with markup 4 pixels
    * below the previous line's slot.
    */
   public final void drawTextBox(StringBuffer[] lines, int y, int x, boolean framed) {
      this.drawFrame(x - 5, y, 186, 12 + lines.length * 14, 0);

      for(byte line = 0; line < lines.length; ++line) {
         this.drawMarkupText(lines[line].toString(), x + 14, y + 4 + line * 14, -1, 0);
      }

   }

   /**
    * Sizes a full-width frame at one row per 13 characters, plus one row, and draws the text
    * centred at x 88 in 14-character slices.
    */
   public final void drawTitleBar(String text, int y, int x) {
      byte rows;
      if ((rows = (byte)(text.length() / 13 + 1)) <= 0) {
         GameCanvas.font.stringWidth(text);
      }

      this.drawFrame(-5, y, 186, rows * 14 + 8, 2);
      this.drawWrappedText(text, 88, y + 3, 14);
   }

   /**
    * Cuts the text every charsPerLine characters and centres each piece (anchor 17, TOP|HCENTER)
    * 14 pixels apart. For 30 characters at 14 per line, it draws 0–13, 14–27 and 28–29.
    */
   public final void drawWrappedText(String text, int x, int y, int charsPerLine) {
      byte lastLine = (byte)(text.length() / charsPerLine);

      for(byte line = 0; line <= lastLine; ++line) {
         if (lastLine == 0) {
            this.drawStyledText(text, x, y, 17, 0, 0);
         } else {
            int end;
            if (line + 1 > lastLine) {
               end = text.length();
            } else {
               end = (line + 1) * charsPerLine;
            }

            this.drawStyledText(text.substring(line * charsPerLine, end), x, y + line * 14, 17, 0, 0);
         }
      }

   }

   /**
    * Draws page `currentPage` of perPage lines, centred 16 pixels apart from y 10. When lines
    * don't fit on one page, it also draws an "n/m" counter and animated arrows at the bottom. It
    * stores the page count by ceiling division: 7 lines at 3 per page give 3 pages.
    */
   public final void drawPagedList(Graphics target, StringBuffer[] lines, int perPage, int x, int y, int width) {
      byte first;
      byte line = first = (byte)(perPage * this.currentPage);

      while(line < first + perPage && line < lines.length) {
         this.drawStyledText(lines[line].toString(), 88, 10 + (line - first << 4), 17, 0, 0);
         ++line;
      }

      if (lines.length > perPage) {
         this.pageCount = (byte)(lines.length / perPage + (lines.length % perPage != 0 ? 1 : 0));
         this.drawStyledText(new StringBuffer().append(this.currentPage + 1).append("/").append(this.pageCount).toString(), 88, 206, 33, -1, 0);
         this.drawArrows(88, 196, 42, true, true);
      } else {
         this.pageCount = 1;
      }
   }

   /**
    * Draws at most the first three items, 17 pixels apart, in the default style.
    */
   public final void drawTopItems(StringBuffer[] items, int x, int y, int width, int height, int style, int selected) {
      for(byte item = 0; item < 3 && item < items.length; ++item) {
         this.drawStyledText(items[item].toString(), x, y + 17 * item, 0, -1, 0);
      }

   }

   /**
    * Draws three rising bar outlines, and each bar is filled once strength exceeds 0, 30 and 60
    * respectively.
    */
   public final void drawSignalBars(int x, int y, int strength, boolean active) {
      this.graphics.setColor(active ? 458827 : 11563064);
      this.graphics.drawRect(x - 1, y + 5, 5, 8);
      this.graphics.drawRect(x + 5, y + 2, 5, 11);
      this.graphics.drawRect(x + 11, y - 1, 6, 14);
      this.graphics.setColor(active ? 16048400 : 3676168);
      this.graphics.drawRect(x, y + 6, 4, 6);
      this.graphics.drawRect(x + 6, y + 3, 4, 9);
      this.graphics.drawRect(x + 12, y, 4, 12);
      if (strength > 0) {
         this.graphics.fillRect(x + 1, y + 7, 3, 5);
      }

      if (strength > 30) {
         this.graphics.fillRect(x + 7, y + 4, 3, 8);
      }

      if (strength > 60) {
         this.graphics.fillRect(x + 13, y + 1, 3, 11);
      }

   }

   public final void clearScreen() {
      this.graphics.setColor(11641749);
      this.graphics.fillRect(0, 0, 176, 208);
   }

   /**
    * `cursor` is reset because `readByteRows` starts wherever the last read stopped; each row
    * holds the signed-byte x, y, width and height of one region in the ui image.
    */
   public final void loadUi() {
      this.uiImage = loadImage("data/ui");
      this.cursor = 0;
      this.uiRegions = this.readByteRows(this.loadResource("data/ui_m.d", -1));
   }

   /**
    * Requires `loadUi` to have run; region indexes a row of `uiRegions`.
    */
   public final void drawUiRegion(int region, int x, int y, int anchor, int transform, Graphics target) {
      this.drawTransformed(this.uiImage, this.uiRegions[region][0], this.uiRegions[region][1], this.uiRegions[region][2], this.uiRegions[region][3], x, y, anchor, transform, target);
   }

   public final void loadItems() {
      this.itemImage = loadImage("data/item");
      this.cursor = 0;
      this.itemRegions = this.readByteRows(this.loadResource("data/item_m.d", -1));
   }

   /**
    * Indexes above 35 are clamped to 35; requires `loadItems` first.
    */
   public final void drawItem(int item, int x, int y, int anchor, Graphics target) {
      if (item > 35) {
         item = 35;
      }

      this.drawTransformed(this.itemImage, this.itemRegions[item][0], this.itemRegions[item][1], this.itemRegions[item][2], this.itemRegions[item][3], x, y, anchor, 0, target);
   }

   // draws digits and symbols from the UI sheet; a non-zero direction draws right to left
   public final void drawDigits(String text, int x, int y, int direction, int size) {
      if (text.length() == 0) {
         return;
      }

      // The index is a byte, so text must be under 128 characters.
      byte index = (byte)(direction == 0 ? 0 : text.length() - 1);
      short offset = 0;

      do {
         int advance;
         if (size == 0) {
            advance = 7;
         } else if (size == 1) {
            advance = 9;
         } else {
            advance = 14;
         }

         byte region = -1;
         char symbol;
         if ((symbol = text.charAt(index)) >= '0' && symbol <= '9') {
            byte digit = (byte)(symbol - 48);
            if (size == 0) {
               region = (byte)(digit + 10);
            } else if (size == 1) {
               region = (byte)(digit + 35);
            } else {
               region = (byte)(digit + 57);
            }
         } else if (symbol == '/') {
            region = 20;
         } else if (symbol == '-') {
            region = (byte)(size == 2 ? 56 : 46);
         } else if (symbol == '+') {
            region = 47;
         } else if (symbol == '%') {
            region = 45;
            advance = 12;
         } else if (symbol == '\u7ea7') {
            region = 29;
            advance = 12;
         }

         if (region != -1) {
            if (direction == 0) {
               this.drawUiRegion(region, x + offset, y, 36, 0, this.graphics);
            } else {
               this.drawUiRegion(region, x - offset, y, 40, 0, this.graphics);
            }

            offset = (short)(offset + advance);
         } else {
            // Characters without a region are drawn as font text 5 pixels lower and take 14
            // pixels.
            if (direction == 0) {
               this.drawStyledText(new StringBuffer().append("").append(symbol).toString(), x + offset, y + 5, 36, -1, 0);
            } else {
               this.drawStyledText(new StringBuffer().append("").append(symbol).toString(), x - offset, y + 5, 40, -1, 0);
            }

            offset = (short)(offset + 14);
         }

         if (direction == 0) {
            ++index;
         } else {
            --index;
         }
      } while(direction == 0 ? index < text.length() : index > -1);
   }

   /**
    * The rectangle grows by |pulsePhase| on every side, and each call advances the phase, so
    * repeated calls make it pulse between its size and range pixels larger.
    */
   public final void drawPulseRect(int color, int x, int y, int width, int height, int range) {
      this.graphics.setColor(color);
      this.graphics.drawRect(x - abs(this.pulsePhase), y - abs(this.pulsePhase), width + (abs(this.pulsePhase) << 1), height + (abs(this.pulsePhase) << 1));
      ++this.pulsePhase;
      if (this.pulsePhase > range) {
         this.pulsePhase = (byte)(-range);
      }
   }

   /**
    * Draws an outlined panel with a fill and a light top-left edge; style 0, 1 and any other value
    * each choose their own colors, and style 0 also has its own border color.
    */
   public final void drawFrame(int x, int y, int width, int height, int style) {
      int borderColor = style == 0 ? 1842484 : 0;
      this.graphics.setColor(borderColor);
      this.graphics.drawRect(x + 1, y, width - 4, height - 2);
      this.graphics.drawRect(x + 2, y + 1, width - 4, height - 2);
      this.graphics.drawLine(x, y + 1, x, y + height - 3);
      this.graphics.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 2);
      int color = style == 0 ? 15129744 : (style == 1 ? 5388066 : 13281366);
      this.fillRectColor(color, x + 1, y + 1, width - 3, height - 3);
      color = style == 0 ? 16446403 : (style == 1 ? 7164992 : 15517810);
      this.graphics.setColor(color);
      this.graphics.drawLine(x + 2, y + 1, x + width - 3, y + 1);
      this.graphics.drawLine(x + 1, y + 2, x + 1, y + height - 3);
   }

   /**
    * The fill spans the full height and the outline is inset by one pixel top and bottom; styles
    * other than 1–5 use the initial color.
    */
   public final void drawTab(int x, int y, int width, int height, int style) {
      int color = 13281366;
      if (style == 1) {
         color = 11370036;
      } else if (style == 2) {
         color = 2233088;
      } else if (style == 3) {
         color = 15129744;
      } else if (style == 4) {
         color = 16762112;
      } else if (style == 5) {
         color = 6168835;
      }

      this.graphics.setColor(color);
      this.graphics.fillRect(x + 1, y, width - 2, height);
      this.graphics.drawRect(x, y + 1, width - 1, height - 3);
   }

   public final void drawButton(int x, int y, int width, int height, boolean active) {
      this.fillRectColor(active ? 14961 : 16762112, x, y, width, height);
      this.fillRectColor(active ? 6724095 : 11370036, x + 1, y + 1, width - 2, height - 2);
   }

   /**
    * Style 0 draws a strip above y between two end-cap regions. Style 1 draws a banded strip at y
    * between two copies of region 32. Style 2 draws the same strip against the bottom edge (y +
    * height), with the caps drawn in transform 6, which the matrix turns into a vertical flip.
    */
   public final void drawDialog(int x, int y, int width, int height, int style) {
      if (style == 0) {
         this.graphics.setColor(1842484);
         this.graphics.drawRect(x + 20, y - 22, width - 21, 20);
         this.graphics.drawRect(x + 20, y - 22, width - 22, 21);
         this.fillRectColor(15129744, x + 20, y - 22, width - 22, 20);
         this.drawUiRegion(33, x, y, 36, 0, this.graphics);
         this.drawUiRegion(31, x + width - 4, y, 36, 0, this.graphics);
      } else {
         if (style == 1) {
            this.drawUiRegion(32, x, y - 7, 0, 0, this.graphics);
            this.drawUiRegion(32, x + width + 5, y - 7, 24, 0, this.graphics);
            this.fillRectColor(13550445, x + 15, y - 5, width - 25, 13);
            this.fillRectColor(16116383, x + 15, y - 3, width - 25, 10);
            this.fillRectColor(13078326, x + 15, y + 10, width - 25, 5);
            this.drawLineColor(1842484, x + 15, y - 7, x + width - 11, y - 7);
            this.drawLineColor(16446403, x + 15, y - 6, x + width - 11, y - 6);
            this.drawLineColor(6168835, x + 15, y + 12, x + width - 11, y + 12);
            this.graphics.setColor(13281366);
            this.graphics.drawRect(x + 15, y + 8, width - 26, 1);
         } else if (style == 2) {
            this.drawUiRegion(32, x, y + height - 1, 36, 6, this.graphics);
            this.drawUiRegion(32, x + width + 5, y + height - 1, 40, 6, this.graphics);
            this.fillRectColor(13550445, x + 15, y + height - 16, width - 25, 13);
            this.fillRectColor(16116383, x + 15, y + height - 15, width - 25, 10);
            this.fillRectColor(13078326, x + 15, y + height - 23, width - 25, 5);
            this.drawLineColor(1842484, x + 15, y + height - 2, x + width - 11, y + height - 2);
            this.drawLineColor(16446403, x + 15, y + height - 3, x + width - 11, y + height - 3);
            this.drawLineColor(6168835, x + 15, y + height - 21, x + width - 11, y + height - 21);
            this.graphics.setColor(13281366);
            this.graphics.drawRect(x + 15, y + height - 18, width - 26, 1);
         }

      }
   }

   /**
    * Draws a 5-pixel black track, then three rows: the lighter pair of colors up to length, and
    * the other pair over it up to min(length, limit). Rows 0 and 2 share one color and row 1 uses
    * the other, and nothing but the track is drawn when length is 0.
    */
   public final void drawProgressBar(int x, int y, int width, int length, int limit, int style) {
      int[] colors = new int[]{10355210, 16711692, 16082944, 16751616};
      if (style == 1) {
         colors[0] = 37119;
         colors[1] = 55551;
      } else if (style == 2) {
         colors[0] = 39695;
         colors[1] = 60177;
      }

      this.graphics.setColor(0);
      this.graphics.fillRect(x + 1, y, width - 1, 5);
      this.graphics.drawRect(x, y + 1, width, 2);

      for(byte row = 0; length != 0 && row < 3; ++row) {
         byte colorIndex = (byte)(row == 2 || row == 0 ? 2 : 3);
         this.drawLineColor(colors[colorIndex], x + 1, y + 1 + row, x + 1 + length, y + 1 + row);
         colorIndex = (byte)(row == 2 || row == 0 ? 0 : 1);
         this.drawLineColor(colors[colorIndex], x + 1, y + 1 + row, x + 1 + (length > limit ? limit : length), y + 1 + row);
      }

   }

   /**
    * Draws a track with two 9-pixel end caps, so 18 pixels are taken off the height for the
    * thumb's travel. With one item or none, the thumb fills the track. Otherwise it is height /
    * count tall (at least 15) and offset by position over count - 1. Height 100 and count 5 give
    * an 82-pixel track and a 16-pixel thumb, and position 2 places it at y + 10 + 32.
    */
   public final void drawScrollBar(int x, int y, int height, int position, int count, boolean active) {
      this.drawTab(x, y, 8, height, active ? 2 : 1);
      this.drawTab(x, y, 8, 9, active ? 0 : 5);
      this.drawTab(x, y + height - 9, 8, 9, active ? 0 : 5);
      this.drawUiRegion(12, x + 1, y + 1, 0, 0, this.graphics);
      this.drawUiRegion(18, x + 1, y + height - 8, 0, 0, this.graphics);
      height -= 18;
      if (--count < 1) {
         this.drawTab(x + 1, y + 10, 6, height - 2, active ? 3 : 4);
      } else {
         byte thumb;
         // Since count was just decremented, count + 1 is the original item count.
         if ((thumb = (byte)(height / (count + 1))) < 15) {
            thumb = 15;
         }

         this.drawTab(x + 1, y + 10 + (short)((height - 2 - thumb) * position / count), 6, thumb, active ? 3 : 4);
      }
   }

   public final void fillRectColor(int color, int x, int y, int width, int height) {
      this.graphics.setColor(color);
      this.graphics.fillRect(x, y, width, height);
   }

   public final void drawLineColor(int color, int x1, int y1, int x2, int y2) {
      this.graphics.setColor(color);
      this.graphics.drawLine(x1, y1, x2, y2);
   }

   /**
    * Draws a pair of arrows spread around x, each pushed out by |blinkPhase| so they throb when
    * animate advances the phase. The left one is drawn with transform 4, a horizontal flip, and
    * the anchors 6 and 10 are VCENTER|LEFT and VCENTER|RIGHT.
    */
   public final void drawArrows(int x, int y, int spread, boolean visible, boolean animate) {
      this.drawUiRegion(30, x - spread - abs(this.blinkPhase), y, 6, 4, this.graphics);
      this.drawUiRegion(14, x + 5 - spread - abs(this.blinkPhase), y, 6, 0, this.graphics);
      this.drawUiRegion(30, x + spread + abs(this.blinkPhase), y, 10, 0, this.graphics);
      this.drawUiRegion(16, x - 5 + spread + abs(this.blinkPhase), y, 10, 0, this.graphics);
      if (animate) {
         ++this.blinkPhase;
         if (this.blinkPhase > 4) {
            this.blinkPhase = -3;
         }
      }

   }

   /**
    * Region 27 is drawn anchored to the bottom-left corner and region 28 to the bottom-right
    * corner of the 176×208 screen.
    */
   public final void drawSoftKeys(boolean left, boolean right) {
      if (left) {
         this.drawUiRegion(27, 0, 208, 36, 0, this.graphics);
      }

      if (right) {
         this.drawUiRegion(28, 176, 208, 40, 0, this.graphics);
      }

   }

   /**
    * Each part in frames[frame] is [region, dx, dy, transform], with region indexing the [x, y,
    * width, height] rows. With mirror 1, dx is negated, the anchor becomes TOP|RIGHT and the
    * transform is flipped through `mirrorMap`. A part with dx 5 and transform 1 therefore draws at
    * x - 5 with transform 5.
    */
   public final void drawSprite(Graphics target, Image image, byte[][] regions, byte[][][] frames, int frame, int x, int y, int mirror) {
      for(byte part = 0; part < frames[frame].length; ++part) {
         byte region = frames[frame][part][0];
         this.drawTransformed(image, regions[region][0], regions[region][1], regions[region][2], regions[region][3], x + frames[frame][part][1] * this.mirrorSigns[mirror], y + frames[frame][part][2], this.mirrorOffsets[mirror], this.mirrorMap[mirror][frames[frame][part][3]], target);
      }

   }

   /**
    * Same as `drawSprite` for short tables; the region index is narrowed to a byte, so it must
    * stay below 128.
    */
   public final void drawSpriteShort(Graphics target, Image image, short[][] regions, short[][][] frames, int frame, int x, int y, int mirror) {
      for(byte part = 0; part < frames[frame].length; ++part) {
         byte region = (byte)frames[frame][part][0];
         this.drawTransformed(image, regions[region][0], regions[region][1], regions[region][2], regions[region][3], x + frames[frame][part][1] * this.mirrorSigns[mirror], y + frames[frame][part][2], this.mirrorOffsets[mirror], this.mirrorMap[mirror][frames[frame][part][3]], target);
      }

   }

   public final void drawImageAt(Image image, int x, int y, int anchor) {
      this.graphics.drawImage(image, x, y, anchor);
   }

   public final void drawImageRotated(Image image, int x, int y, int anchor, int transform) {
      // Uses the DirectGraphics from the most recent `drawTransformed` call, so one must have run,
      // and always draws with anchor 0.
      this.directGraphics.drawImage(image, x, y, 0, transform);
   }

   /**
    * Fills ten 9-pixel bands across the screen in black, each with a gap that halves from band to
    * band, starting at 2 << step. The bottom-up wipe works from band 9 upward and leaves its gap
    * at the top of a band. The top-down wipe works from band 0 and shortens bands from below. At
    * step 3 the first band stays empty (gap 16) and the next ones get 1, 5 and 7 pixels. Each call
    * moves its step toward 12 when closing and toward 0 otherwise.
    */
   public final void drawWipe(Graphics target, int y, int x, int height, boolean fromTop, boolean closing) {
      byte row = 0;
      target.setColor(0);
      short gap;
      if (!fromTop) {
         byte band = 9;

         // A step of up to 12 makes the gap at most 8192, which still fits in the short.
         for(gap = (short)(2 << this.animSteps[0]); band > -1; gap /= 2) {
            if (9 - gap > 0) {
               target.fillRect(0, y + band * 9 + (gap < 2 ? 0 : gap), 176, 9 - (gap < 2 ? 0 : gap));
            }

            --band;
         }

         if (closing && this.animSteps[0] < 12) {
            ++this.animSteps[0];
         } else if (!closing && this.animSteps[0] > 0) {
            --this.animSteps[0];
         }
      } else {
         for(gap = (short)(2 << this.animSteps[1]); fromTop && row < 10; gap /= 2) {
            if (9 - gap > 0) {
               target.fillRect(0, y + row * 9, 176, 9 - (gap < 2 ? 0 : gap));
            }

            ++row;
         }

         if (closing && this.animSteps[1] < 12) {
            ++this.animSteps[1];
         } else if (!closing && this.animSteps[1] > 0) {
            --this.animSteps[1];
         }
      }

   }

   // operation 0: open only, 1: read, 2: write, 3: reset, 4: close, 5: check free space
   public final byte[] accessRecord(int recordId, byte[] data, int operation) {
      try {
         if (this.recordStore == null) {
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
         }

         if (this.recordStore.getNumRecords() == 0) {
            this.initRecords(true);
         }

         if (operation == 0) {
            return null;
         }

         byte[] record;
         if (operation == 1) {
            record = this.recordStore.getRecord(recordId);
            return record;
         }

         if (operation == 2) {
            this.recordStore.setRecord(recordId, data, 0, data.length);
            return null;
         }

         if (operation == 3) {
            this.initRecords(false);
            return null;
         }

         if (operation == 4) {
            // After closing, the field is cleared so the next call reopens the store.
            if (this.recordStore != null) {
               this.recordStore.closeRecordStore();
               this.recordStore = null;
            }

            return null;
         }

         if (operation != 5) {
            return null;
         }

         if (this.recordStore.getSizeAvailable() > 15360) {
            return null;
         }

         record = new byte[]{1};
         return record;
      } catch (Exception e) {
         this.owner.errorText = new StringBuffer().append("1000").append(e.toString()).toString();
         e.printStackTrace();
         return null;
      }
   }

   /**
    * When creating, adds 111 records in order, so they receive ids 1–111; record 11 is 400 bytes
    * and the rest are 200, each starting with byte -1. A reset overwrites every record the same
    * way except record 5, which is kept.
    */
   private void initRecords(boolean create) throws Exception {
      this.recordBuffer = new byte[200];
      this.recordBuffer[0] = -1;
      byte[] largeRecord = new byte[400];
      largeRecord[0] = -1;

      for(int index = 0; index < 111; ++index) {
         if (create || index != 4) {
            if (index != 10) {
               if (create) {
                  this.recordStore.addRecord(this.recordBuffer, 0, this.recordBuffer.length);
               } else {
                  this.recordStore.setRecord(index + 1, this.recordBuffer, 0, this.recordBuffer.length);
               }
            } else if (create) {
               this.recordStore.addRecord(largeRecord, 0, largeRecord.length);
            } else {
               this.recordStore.setRecord(index + 1, largeRecord, 0, largeRecord.length);
            }
         }
      }

      this.recordBuffer = null;
   }

   /**
    * Compares x against the target's horizontal span using a fixed 16-pixel width, and tests y
    * only against the fixed band 143–173; the other sizes are not read.
    */
   public static boolean hitTest(int x, int y, int width, int height, int targetX, int targetY, int targetWidth, int targetHeight) {
      return x < targetX + targetWidth && x + 16 > targetX && y < 173 && y + 16 > 143;
   }

   /**
    * Formats a count of tenths; 123 becomes "12.3".
    */
   public static String formatTenths(int value) {
      return new StringBuffer().append(value / 10).append(".").append(value % 10).toString();
   }

   /**
    * Bit-by-bit integer square root that returns the floor for non-negative input; 10 gives 3.
    */
   static int isqrt(int value) {
      int root = 0;

      for(int bit = 1073741824; bit > 0; bit >>= 2) {
         if (value >= root + bit) {
            value -= root + bit;
            root = (root >> 1) + bit;
         } else {
            root >>= 1;
         }
      }

      return root;
   }

   public final void setMenuItems(String[] items) {
      this.menuItems = items;
   }

   public static int randomInt(int bound) {
      // Masking the sign bit keeps the result in 0..bound-1; bound must be positive, or the modulo
      // throws.
      return (random.nextInt() & Integer.MAX_VALUE) % bound;
   }

   public static int abs(int value) {
      return value > 0 ? value : -value;
   }

   /**
    * Multiplies before dividing, and a denominator below 1 becomes 1; (50, 3, 4) gives 37.
    */
   public static short scaleValue(int value, int numerator, int denominator) {
      if (denominator < 1) {
         denominator = 1;
      }

      return (short)(value * numerator / denominator);
   }

   public final int textWidth(String text) {
      return GameCanvas.font.stringWidth(text);
   }

   /**
    * Removes value/divisor each call, so 100 with divisor 4 becomes 75. Once that quotient is 0,
    * it steps by 1 if stepSingle and otherwise snaps to 0.
    */
   public static short approachZero(int value, int divisor, boolean stepSingle) {
      if (value / divisor != 0) {
         value -= value / divisor;
      } else if (stepSingle && value > 0) {
         --value;
      } else if (stepSingle && value < 0) {
         ++value;
      } else {
         value = 0;
      }

      return (short)value;
   }

   /**
    * Subtracts half the distance from 62 and clamps at 0; 40 becomes 40 - 11 = 29.
    */
   public static short shrinkOffset(int value, int unusedA, int unusedB) {
      value -= (62 - value) / 2;
      return (short)(value < 0 ? 0 : value);
   }

   /**
    * Moves by step while that stays short of target; otherwise it moves 1 when stepSingle or lands
    * on target. From 18 toward 20 with step 4, that gives 19 or 20.
    */
   public static short approachTarget(int value, int target, int step, boolean stepSingle) {
      if (value > target && value - step > target) {
         value -= step;
      } else if (value < target && value + step < target) {
         value += step;
      } else if (stepSingle && value > target) {
         --value;
      } else if (stepSingle && value < target) {
         ++value;
      } else {
         value = target;
      }

      return (short)value;
   }

   // odd direction steps down, even steps up, wrapping between min and max
   public static byte wrapIndex(int value, int min, int max, int direction) {
      if (max == 0) {
         return (byte)value;
      } else {
         if (abs(direction) % 2 == 1) {
            --value;
            if (value < min) {
               value = max;
            }
         } else if (abs(direction) % 2 == 0) {
            ++value;
            if (value > max) {
               value = min;
            }
         }

         return (byte)value;
      }
   }

   /**
    * Moves `selectedIndex` with wrapping and keeps `scrollTop` so the selection stays inside a
    * window of `visible` rows. Stepping just past either edge shifts the window by one, and
    * wrapping to the last or first item jumps the window to the end or the start. With 10 items
    * and 4 visible, moving down from 3 to 4 sets `scrollTop` to 1.
    */
   public final void updateScroll(int unused, int count, int visible, int direction) {
      if (count != 0) {
         this.selectedIndex = wrapIndex(this.selectedIndex, 0, count - 1, direction);
         if (this.scrollTop - 1 == this.selectedIndex) {
            --this.scrollTop;
         } else if (this.scrollTop + visible == this.selectedIndex) {
            ++this.scrollTop;
         } else if (this.selectedIndex == count - 1) {
            this.scrollTop = (byte)(count < visible ? 0 : count - visible);
         } else if (this.selectedIndex == 0) {
            this.scrollTop = 0;
         }

      }
   }

   public static boolean isSelectKey(int keyCode) {
      // Any of three codes selects: two negative device key codes and the 5 key.
      return keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == -5;
   }

   public static boolean isUpDownKey(int keyCode) {
      return keyCode == -1 || keyCode == -2;
   }

   public static boolean isLeftRightKey(int keyCode) {
      return keyCode == -3 || keyCode == -4;
   }

   public static boolean isBackKey(int keyCode) {
      return keyCode == -7;
   }

   /**
    * Stacks one frame per option at a 24-pixel pitch, with the text centred in each; the selected
    * option uses frame style 2 and selectedStyle.
    */
   public final void drawOptions(Object[] options, int x, int y, int width, int style, int selectedStyle, int selected) {
      for(byte option = 0; option < options.length; ++option) {
         this.drawFrame(x, y + option * 24, width, 22, option == selected ? 2 : 0);
         this.drawStyledText(options[option].toString(), x + (width >> 1), y + 2 + option * 24, 17, option == selected ? selectedStyle : style, 0);
      }

   }

   public ScreenPainter() {
   }
}
