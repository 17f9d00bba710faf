/*
 * Reads bit fields of up to 16 bits from an InputStream, least significant bit first, through a
 * 1024-byte buffer. bufferPos and bitPos mark the next unread bit, and the buffer is refilled only
 * when a request needs more bits than it still holds.
 */
import java.io.IOException;
import java.io.InputStream;

final class BitReader {
   private InputStream input;
   private byte[] buffer = new byte[1024];
   private int bufferLength;
   private int bufferPos;
   private int bitPos;

   public BitReader(InputStream input) {
      this.input = input;
   }

   public final void alignToByte() {
      if(this.bitPos != 0) {
         this.bitPos = 0;
         ++this.bufferPos;
      }

   }

   public final int readBits(int count) throws IOException {
      // readBitsRaw may return extra high bits, since its single-byte path returns every bit left
      // in the byte, so the result is masked to count bits; count 0 gives 0.
      count = this.readBitsRaw(count) & (count > 0?(1 << count) - 1:0);
      return count;
   }

   private int readBitsRaw(int count) throws IOException {
      int result = 0;
      if(count > 16 || count < 0) {
         throw new IllegalArgumentException();
      } else {
         int available;
         if(count > 0) {
            // available is the number of unread bits left in the buffer; it starts at 0, so the
            // first call always refills.
            if((available = (this.bufferLength - this.bufferPos << 3) - this.bitPos) < count) {
               // take what is left in the buffer, refill it, then read the rest
               int remaining = count - available;
               int mask = (available > 8 ? 65535 : 255) >>> this.bitPos;
               int low = this.readBitsRaw(available) & mask;
               this.bufferLength = this.input.read(this.buffer, 0, 1024);
               this.bufferPos = 0;
               this.bitPos = 0;
               // A read of 0 bytes or end of stream means the requested bits cannot be completed.
               if(this.bufferLength <= 0) {
                  throw new IOException("Invalid bit stream");
               }

               result = low | this.readBitsRaw(remaining) << available;
            } else if(8 - this.bitPos < count) {
               // the bits span several bytes: finish the current byte, then whole bytes, then the tail
               int headBits = 8 - this.bitPos;
               result = this.readBitsRaw(headBits);
               int rest = count - headBits;
               int fullBytes = rest >> 3;
               // Example: bitPos 5 and count 12 give 3 head bits, 1 full byte shifted by 3 and a
               // 1-bit tail shifted by 11.
               int tailBits = rest & 7;

               for(int i = 0; i < fullBytes; ++i) {
                  result = this.readBitsRaw(8) << (i << 3) + headBits | result;
               }

               result = this.readBitsRaw(tailBits) << (fullBytes << 3) + headBits | result;
            } else {
               // The byte is sign-extended before >>>, so the mask keeps only the 8 - bitPos bits
               // still left in it.
               result = buffer[this.bufferPos] >>> this.bitPos & (1 << 8 - this.bitPos) - 1;
               this.bitPos += count;
               if(this.bitPos == 8) {
                  this.bitPos = 0;
                  ++this.bufferPos;
               }
            }
         }

         return result;
      }
   }
}
