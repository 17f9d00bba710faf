/*
 * Decompresses a gzip member byte by byte: the first read() skips the member header, then the
 * DEFLATE bit stream is fed through a BitReader. decodeBlock either copies a stored block into a
 * 32 KB window or, for a Huffman block, builds the literal/length and distance trees and decodes
 * one symbol per call into the window. read() keeps calling decodeBlock until the window holds a
 * byte and returns it, or -1 once the final block is done.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DeflateInputStream extends InputStream {
   /**
    * Order in which code-length code lengths arrive in a dynamic block header; positions not sent
    * stay 0.
    */
   private static final int[] CODE_LENGTH_ORDER = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
   private static final int[] LENGTH_EXTRA_BITS = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
   /**
    * Indexed by literal/length symbol minus 257: symbol 265 gives base 11 plus 1 extra bit, so
    * length 11 or 12.
    */
   private static final int[] LENGTH_BASE = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
   private static final int[] DIST_EXTRA_BITS = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
   /**
    * Indexed by distance symbol: symbol 4 gives base 5 plus 1 extra bit, so distance 5 or 6.
    */
   private static final int[] DIST_BASE = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
   private InputStream input;
   private BitReader bitReader;
   private CircularByteBuffer window = new CircularByteBuffer(32768);
   private boolean lastBlock = false;
   private int[] literalTree = null;
   private byte[] fixedLiteralLengths = null;
   private int[] distanceTree = null;
   /**
    * True while a Huffman block is decoded symbol by symbol; cleared by end-of-block symbol 256.
    */
   private boolean inBlock = false;

   public DeflateInputStream(InputStream input) {
      if(input == null) {
         throw new IllegalArgumentException();
      } else {
         this.input = input;
      }
   }

   // Builds a decoding tree: an inner node keeps its 0-child index in the high 16 bits and its
   // 1-child index in the low 16 bits; a leaf has the sign bit set and holds the symbol.
   private static int[] buildTable(byte[] lengths, int maxSymbol) {
      // Canonical Huffman codes: the first code of each length is (previous first code + count of
      // the previous length) << 1. For lengths A=2, B=1, C=3, D=3 this gives B=0, A=10, C=110,
      // D=111.
      int[] lengthCounts = new int[17];

      for(int i = 0; i < lengths.length; ++i) {
         ++lengthCounts[lengths[i]];
      }

      int code = 0;
      int[] nextCode = new int[17];
      lengthCounts[0] = 0;

      for(int bits = 1; bits <= 16; ++bits) {
         code = code + lengthCounts[bits - 1] << 1;
         nextCode[bits] = code;
      }

      int[] tree = new int[(maxSymbol << 1) + 16];
      int nextNode = 1;

      for(int symbol = 0; symbol <= maxSymbol; ++symbol) {
         byte length;
         if((length = lengths[symbol]) != 0) {
            int symbolCode = nextCode[length]++;
            int node = 0;

            // Walks the code from its top bit, creating inner nodes as needed; child index 0 means
            // no child yet, which works because the root, node 0, is never a child.
            for(int bit = length - 1; bit >= 0; --bit) {
               int child;
               if((symbolCode >>> bit & 1) == 0) {
                  if((child = tree[node] >>> 16) == 0) {
                     tree[node] |= nextNode << 16;
                     node = nextNode++;
                  } else {
                     node = child;
                  }
               } else if((child = tree[node] & '\uffff') == 0) {
                  tree[node] |= nextNode;
                  node = nextNode++;
               } else {
                  node = child;
               }
            }

            tree[node] = Integer.MIN_VALUE | symbol;
         }
      }

      return tree;
   }

   private int decodeSymbol(int[] tree) throws IOException {
      int node;
      // Starts from the root's entry and follows one input bit per level until an entry with the
      // sign bit set, a leaf, is reached.
      for(node = tree[0]; node >= 0; node = this.bitReader.readBits(1) == 0?tree[node >> 16]:tree[node & '\uffff']) {
      }

      return node & '\uffff';
   }

   private byte[] readCodeLengths(int[] tree, int count) throws IOException {
      byte[] lengths = new byte[count];
      int previous = 0;
      int pos = 0;

      while(pos < count) {
         int symbol;
         // Symbols 0-15 are lengths; 16 repeats the previous length 3-6 times (2 extra bits), 17
         // writes 3-10 zeros (3 bits), 18 writes 11-138 zeros (7 bits). Example: 16 with extra
         // bits 2 repeats it 5 times.
         if((symbol = this.decodeSymbol(tree)) >= 16) {
            int repeat;
            if(symbol == 16) {
               repeat = 3 + this.bitReader.readBits(2);
               symbol = previous;
            } else {
               if(symbol == 17) {
                  repeat = 3 + this.bitReader.readBits(3);
               } else {
                  repeat = 11 + this.bitReader.readBits(7);
               }

               // Zero runs set previous to 0, so a following 16 repeats zeros.
               symbol = 0;
            }

            while(repeat-- > 0) {
               lengths[pos++] = (byte)symbol;
            }
         } else {
            lengths[pos++] = (byte)symbol;
         }

         previous = symbol;
      }

      return lengths;
   }

   private boolean decodeBlock() throws IOException {
      // Loops only over block headers: a stored block returns once its bytes are copied, and a
      // Huffman header falls through to decode one symbol.
      while(!this.inBlock) {
         // 0: stored block copied, 1: compressed block started, 2: end of stream
         int status;
         if(this.lastBlock) {
            status = 2;
         } else {
            int finalFlag = this.bitReader.readBits(1);
            int blockType = this.bitReader.readBits(2);
            if(finalFlag == 1) {
               this.lastBlock = true;
            }

            if(blockType == 0) {
               // Stored data starts on a byte boundary; the 16-bit length is followed by its
               // complement, which is read and skipped.
               this.bitReader.alignToByte();
               int length = this.bitReader.readBits(16);
               this.bitReader.readBits(16);

               for(int i = 0; i < length; ++i) {
                  int value = this.bitReader.readBits(8);
                  this.window.writeByte((byte)value);
               }

               status = 0;
            } else {
               if(blockType == 1) {
                  byte[] literalLengths = new byte[288];

                  // Fixed Huffman lengths for the literal/length alphabet; the 32 distance codes
                  // below all use 5 bits.
                  for(int i = 0; i <= 143; ++i) {
                     literalLengths[i] = 8;
                  }

                  for(int i = 144; i <= 255; ++i) {
                     literalLengths[i] = 9;
                  }

                  for(int i = 256; i <= 279; ++i) {
                     literalLengths[i] = 7;
                  }

                  for(int i = 280; i <= 287; ++i) {
                     literalLengths[i] = 8;
                  }

                  this.fixedLiteralLengths = literalLengths;
                  this.literalTree = buildTable(this.fixedLiteralLengths, 287);
                  byte[] distanceLengths = new byte[32];

                  for(int i = 0; i < distanceLengths.length; ++i) {
                     distanceLengths[i] = 5;
                  }

                  this.distanceTree = buildTable(distanceLengths, 31);
               } else {
                  // Each count is a base plus a small field, so a header can declare up to
                  // 257+31=288 literal/length, 1+31=32 distance and 4+15=19 code-length codes.
                  int literalCount = this.bitReader.readBits(5) + 257;
                  int distanceCount = this.bitReader.readBits(5) + 1;
                  int codeLengthCount = this.bitReader.readBits(4) + 4;
                  byte[] codeLengths = new byte[19];

                  for(int i = 0; i < codeLengthCount; ++i) {
                     codeLengths[CODE_LENGTH_ORDER[i]] = (byte)this.bitReader.readBits(3);
                  }

                  int[] codeLengthTree = buildTable(codeLengths, 18);
                  this.literalTree = buildTable(this.readCodeLengths(codeLengthTree, literalCount), literalCount - 1);
                  this.distanceTree = buildTable(this.readCodeLengths(codeLengthTree, distanceCount), distanceCount - 1);
               }

               this.inBlock = true;
               status = 1;
            }
         }

         if(status == 0) {
            return true;
         }

         if(status == 2) {
            return false;
         }
      }

      int symbol;
      // Above 256 is a length/distance pair, below 256 a literal byte, and exactly 256 ends the
      // block so the next call reads a new header.
      if((symbol = this.decodeSymbol(this.literalTree)) > 256) {
         symbol -= 257;
         int length = LENGTH_BASE[symbol];
         if(LENGTH_EXTRA_BITS[symbol] > 0) {
            length += this.bitReader.readBits(LENGTH_EXTRA_BITS[symbol]);
         }

         int distanceSymbol = this.decodeSymbol(this.distanceTree);
         int distance = DIST_BASE[distanceSymbol];
         if(DIST_EXTRA_BITS[distanceSymbol] > 0) {
            distance += this.bitReader.readBits(DIST_EXTRA_BITS[distanceSymbol]);
         }

         this.window.appendRepeat(distance, length);
      } else if(symbol < 256) {
         this.window.writeByte(symbol);
      } else {
         this.inBlock = false;
      }

      return true;
   }

   public final int read() throws IOException {
      if(this.bitReader == null) {
         // gzip member header
         DataInputStream header = new DataInputStream(this.input);
         // DataInputStream reads no further than each call asks, so the BitReader created
         // afterwards starts at the first compressed byte.
         short magic = header.readShort();
         byte method = header.readByte();
         if(magic != 8075 || method != 8) {
            throw new IOException("invalid member header");
         }

         byte flags = header.readByte();
         // Skips the fixed 6 bytes that follow the flags.
         header.readInt();
         header.readByte();
         header.readByte();
         // Optional gzip header fields chosen by flag bits: an extra field with a little-endian
         // 2-byte length, a zero-terminated name, a zero-terminated comment and a 2-byte header
         // CRC.
         if((flags & 4) != 0) {
            header.readFully(new byte[header.readUnsignedByte() | header.readUnsignedByte() << 8]);
         }

         if((flags & 8) != 0) {
            while(header.readByte() != 0) {
            }
         }

         if((flags & 16) != 0) {
            while(header.readByte() != 0) {
            }
         }

         if((flags & 2) != 0) {
            header.readShort();
         }

         this.bitReader = new BitReader(this.input);
      }

      while(!this.window.hasData()) {
         if(!this.decodeBlock()) {
            return -1;
         }
      }

      // Masking to 0-255 keeps every byte apart from the -1 end marker.
      return this.window.read() & 255;
   }

   public final void close() throws IOException {
      this.input.close();
   }
}
