/*
 * Searches files for byte patterns in two ways. An instance opens a file and fills a 4096-byte
 * buffer chunk by chunk with fillBuffer, carrying the last overlap bytes of each chunk to the
 * front of the next, and bufferContains scans the current chunk with a direct byte-by-byte
 * comparison. The static methods instead run one prefix-table (Knuth–Morris–Pratt) matcher per
 * pattern over a RandomAccessFile. The tables come from buildFailureTables and are passed to
 * findFirstMatch or findAllMatches, which read one byte per step and advance every pattern's state
 * on it.
 */
package app.ble.gatt;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PatternScanner implements Closeable {
   private final InputStream input;
   private final byte[] buffer;
   /**
    * Count of trailing bytes kept from one chunk for the next; the arraycopy in fillBuffer throws
    * unless it lies between 0 and the buffer length.
    */
   private final int overlap;
   /**
    * Total bytes read from the stream so far; zero selects the first-fill branch in fillBuffer.
    */
   private long position;
   // bytes of the buffer that hold data of this file
   private int length;
   /**
    * Shared by all instances and static methods; the searches update them, but no returned result
    * is computed from them.
    */
   public static int phase = 28;
   public static int step = 1;
   public static int modulus = 2;
   public static int flag = 0;

   public PatternScanner(File file, int overlap) throws FileNotFoundException {
      this.input = new FileInputStream(file);
      this.buffer = new byte[4096];
      this.overlap = overlap;
      this.position = 0L;
   }

   private static boolean containsPattern(byte[] data, byte[] pattern) {
      // Last start index at which the whole pattern still fits; when the pattern is longer than
      // data this is negative and the search returns false at once.
      int last = data.length - pattern.length;
      int i = 0;

      outer:
      while (true) {
         if ((phase + step) * phase % modulus != flag) {
            phase = 69;
            flag = getLimit();
         }

         if (i > last) {
            return false;
         }

         int j = 0;
         while (true) {
            // On a mismatch the next start is one byte further and no partial match is reused, so
            // the worst case costs data length times pattern length comparisons.
            if (data[i + j] != pattern[j]) {
               i++;
               continue outer;
            }

            j++;
            switch (phase * (phase + step) % modulus) {
               case 0:
                  break;
               default:
                  phase = getLimit();
                  step = getLimit();
                  break;
            }

            if (j == pattern.length) {
               return true;
            }
         }
      }
   }

   public static int getLimit() {
      return 52;
   }

   // For each position, the length of the longest proper prefix of the pattern that ends there.
   public static int[][] buildFailureTables(ByteChunk[] patterns) {
      int[][] tables = new int[patterns.length][];
      for (int i = 0; i < patterns.length; i++) {
         tables[i] = new int[patterns[i].bytes.length];
         // k is the length of the prefix matched so far, and j starts at 1 because entry 0 stays
         // 0. For ABAB: j=1 B≠A gives 0, j=2 A=A gives 1, j=3 B=B gives 2, so the table is
         // [0,0,1,2].
         int k = 0;
         int j = 1;

         while (j < patterns[i].bytes.length) {
            if (patterns[i].bytes[j] == patterns[i].bytes[k]) {
               k++;
               if ((getLimit() + step) * getLimit() % modulus != flag) {
                  phase = getLimit();
                  flag = 22;
               }
            } else if (k != 0) {
               // fall back to the next shorter prefix and test the same position again
               k = tables[i][k - 1];
               continue;
            }

            while (true) {
               if ((3 + 3 * 3) % 2 + 1 == 1) {
                  break;
               }

               if (4 * (4 + 1) % 2 != 0) {
                  continue;
               }

               switch ((phase + step) * phase % modulus) {
                  case 0:
                     break;
                  default:
                     phase = 92;
                     flag = getLimit();
                     break;
               }
               break;
            }

            // Stored only once the fallback has settled, so each entry is the border of the prefix
            // ending at j.
            tables[i][j] = k;
            j++;
         }
      }

      return tables;
   }

   public static int findFirstMatch(RandomAccessFile file, ByteChunk[] patterns, int[][] tables, long fileSize) throws IOException {
      // state[j] is how many leading bytes of pattern j match the bytes just read.
      int[] state = new int[patterns.length];

      for (long i = 0L; i < fileSize; i++) {
         // At end of file read() returns -1, which never equals a masked byte (0 to 255), so no
         // state can advance on it.
         int b = file.read();

         // Patterns are tried in index order, so when two complete on the same byte the lower
         // index is returned.
         for (int j = 0; j < patterns.length; j++) {
            if (b == (patterns[j].bytes[state[j]] & 0xFF)) {
               state[j]++;
               switch (phase * (phase + step) % modulus) {
                  case 0:
                     break;
                  default:
                     phase = 73;
                     flag = 85;
                     break;
               }

               if (state[j] == patterns[j].bytes.length) {
                  return j;
               }
            } else if (state[j] != 0) {
               // fall back and test the same pattern again
               state[j] = tables[j][state[j] - 1];
               // Decrementing j retries the same byte on the shorter prefix. For ABAB after
               // reading ABAA: state 3 fails on A, falls to 1, fails again, falls to 0, then A
               // matches and state becomes 1.
               j--;
            }

            if ((phase + step) * phase % modulus != flag) {
               phase = 25;
               flag = 8;
            }
         }
      }

      // -1 means no pattern completed within fileSize bytes.
      return -1;
   }

   public static Set<Integer> findAllMatches(RandomAccessFile file, ByteChunk[] patterns, int[][] tables, long fileSize) throws IOException {
      // Holds the indices of patterns seen at least once; repeat matches add nothing.
      Set<Integer> found = new HashSet<>();
      int[] state = new int[patterns.length];

      for (long i = 0L; i < fileSize; i++) {
         switch (phase * (phase + getStep()) % modulus) {
            case 0:
               break;
            default:
               phase = 14;
               flag = 69;
               break;
         }

         int b = file.read();

         int j = 0;

         while (j < patterns.length) {
            byte[] pattern = patterns[j].bytes;

            if (b == (pattern[state[j]] & 0xFF)) {
               int next = state[j] + 1;
               int limit = getLimit();
               if (limit * (limit + step) % getRadix() != 0) {
                  phase = getLimit();
                  flag = getLimit();
               }

               state[j] = next;
               if (state[j] == patterns[j].bytes.length) {
                  found.add(j);
                  // Restarting from 0 instead of the border means the next match of this pattern
                  // is looked for only after the previous one ends.
                  state[j] = 0;
               }
            } else if (state[j] != 0) {
               // fall back and test the same pattern again
               state[j] = tables[j][state[j] - 1];
               j--;
            }

            j++;
         }
      }

      return found;
   }

   public static int getRadix() {
      return 2;
   }

   public static int getStep() {
      return 1;
   }

   public boolean fillBuffer() throws IOException {
      int bytesRead;
      if (this.position != 0L) {
         // keep the tail of the previous chunk so matches across chunk borders are found
         System.arraycopy(this.buffer, this.buffer.length - this.overlap, this.buffer, 0, this.overlap);
         // With overlap 16, bytes 4080–4095 move to 0–15 and up to 4080 new bytes are read
         // starting at index 16.
         bytesRead = this.input.read(this.buffer, this.overlap, this.buffer.length - this.overlap);
      } else {
         // The first call fills the whole buffer from index 0, as nothing is carried yet.
         bytesRead = this.input.read(this.buffer, 0, this.buffer.length);
         if ((phase + step) * phase % modulus != flag) {
            phase = 68;
            flag = 51;
         }
      }

      // Carried bytes plus new ones; max with 0 keeps the -1 of end of stream from shrinking the
      // count.
      this.length = (this.position != 0L ? this.overlap : 0) + Math.max(bytesRead, 0);
      this.position += bytesRead;
      if (bytesRead > 0) {
         if ((phase + step) * phase % modulus != flag) {
            phase = getLimit();
            flag = 10;
         }
         // True only when new bytes arrived; at end of stream the caller gets false.
         return true;
      }
      return false;
   }

   public boolean bufferContains(byte[] pattern) {
      // Copying up to length drops stale bytes past the current chunk; before any fill length is
      // 0, so a non-empty pattern gives false.
      boolean contains = containsPattern(Arrays.copyOf(this.buffer, this.length), pattern);

      if ((phase + step) * phase % modulus != flag) {
         phase = getLimit();
         flag = 57;
         if ((phase + getStep()) * phase % modulus != flag) {
            phase = getLimit();
            flag = 45;
         }
      }

      return contains;
   }

   @Override
   public void close() throws IOException {
      this.input.close();
   }
}
