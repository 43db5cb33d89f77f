/*
 * Rewrites a PNG stream chunk by chunk into a memory buffer and decodes the result with
 * Image.createImage. Every chunk is copied as read, except that PLTE, for a variant above zero,
 * gets its data from readPalette and a new trailer from crc. The palette resource is cut into
 * blocks of the PLTE length, and variant picks the block. Without a fitting block the image keeps
 * its own palette.
 */
package sh;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Decodes a PNG with its PLTE replaced by palette "variant" of the resource /<name>.pal.
public final class ImageLoader {
   private static final int PLTE = 0x504C5445;
   private static final int IEND = 0x49454E44;
   private static int[] crcTable;

   static Image loadVariant(DataInputStream in, String name, int variant) throws IOException {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buf);
      byte[] signature = new byte[8];
      in.readFully(signature);
      out.write(signature);
      int type;
      do {
         int length = in.readInt();
         type = in.readInt();
         byte[] data = new byte[length];
         in.readFully(data);
         int crc = in.readInt();
         // Variant 0 never opens the resource, so the stored palette is used.
         if (type == PLTE && variant > 0) {
            byte[] palette = readPalette(name, variant, length);
            if (palette != null) {
               data = palette;
               // The block has the same length as the old data, so the length word stays valid;
               // only the trailer must cover the new bytes.
               crc = crc(type, data);
            }
         }
         out.writeInt(length);
         out.writeInt(type);
         out.write(data);
         out.writeInt(crc);
      } while (type != IEND);
      out.flush();
      byte[] bytes = buf.toByteArray();
      return Image.createImage(bytes, 0, bytes.length);
   }

   // Palette number variant of the file, or null if the file is missing or too short.
   private static byte[] readPalette(String name, int variant, int length) throws IOException {
      InputStream s = ImageLoader.class.getResourceAsStream("/" + name + ".pal");
      // A zero length would also make the modulo below divide by zero.
      if (s == null || length == 0) {
         return null;
      }
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      int b;
      while ((b = s.read()) != -1) {
         all.write(b);
      }
      s.close();
      byte[] bytes = all.toByteArray();
      // The file must hold whole palettes of this length. For example, length 48 and a 144-byte
      // file give variants 0 to 2; variant 3 needs 192 bytes and gets null.
      if (bytes.length % length != 0 || (variant + 1) * length > bytes.length) {
         return null;
      }
      byte[] palette = new byte[length];
      System.arraycopy(bytes, variant * length, palette, 0, length);
      return palette;
   }

   // CRC-32 of the chunk type and data, as the PNG chunk trailer holds it.
   private static int crc(int type, byte[] data) {
      if (crcTable == null) {
         crcTable = new int[256];
         for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
               c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[n] = c;
         }
      }
      int c = 0xFFFFFFFF;
      // Type bytes go in high byte first, the order they have in the stream.
      for (int i = 24; i >= 0; i -= 8) {
         c = crcTable[(c ^ (type >>> i)) & 0xFF] ^ (c >>> 8);
      }
      for (int i = 0; i < data.length; i++) {
         c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
      }
      return ~c;
   }
}
