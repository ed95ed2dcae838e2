/*
 * Parses an ELF file header and its section header table, then searches string-table sections for
 * byte patterns. The class and byte-order flags are read from the header first, and they steer
 * every later multi-byte read. Each SHT_STRTAB section except the section-name table is recorded
 * by file offset and size. Those sections are then scanned in ascending offset order, and the
 * first match the scanner reports is returned. Any parse failure or exception gives -1. The file
 * field is set only while find runs, so the private readers work only inside it.
 */
package app.ble.gatt;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lightweight ELF reader that searches the string table sections of a file for byte patterns.
 */
public class ElfSymbolReader {

  public static final int SHT_STRTAB = 3;

  private RandomAccessFile file;
  private boolean is64Bit;
  private boolean bigEndian;

  public static int state = 78;
  public static int expectedState = 0;
  public static int increment = 1;
  public static int modulus = 2;

  public int find(File elfFile, ByteChunk[] patterns) {
    try (BufferedRandomAccessFile raf = new BufferedRandomAccessFile(elfFile)) {
      // The helpers below read through this field, so it must be assigned before the header is
      // parsed.
      this.file = raf;

      // ELF Magic
      if (!isElfHeader())
        return -1;
      // 2 = 64-bit
      is64Bit = file.read() == 2;
      // 2 = Big Endian (1 = Little)
      bigEndian = file.read() == 2;
      // Version
      if (file.read() != 1)
        return -1;
      // OS/ABI
      file.read();
      // Pad
      readBytes(8);
      // Type
      readShortField();
      // Machine
      readShortField();
      // Version
      readBytes(4);
      // Entry
      readAddress();
      // Phoff
      readAddress();
      // The section header table offset is the third address-sized field after the identification
      // bytes, so the entry and program header offsets are read and discarded to reach it.
      long shoff = readAddress();
      // Flags
      readIntField();
      // Ehsize
      readShortField();
      // Phentsize
      readShortField();
      // Phnum
      readShortField();
      // Shentsize
      readShortField();
      short shnum = readShortField();
      // This is the index of the section-name string table, which the loop excludes.
      short shstrndx = readShortField();

      file.seek(shoff);
      Map<Long, Long> stringTables = new TreeMap<>(); // section offset -> section size, sorted by offset
      for (int i = 0; i < shnum; i++) {
        // Name
        readIntField();
        int shType = readIntField();
        // Flags
        readAddress();
        // Addr
        readAddress();
        // The type, flags and address fields must be read in order so the stream reaches the
        // offset and size fields.
        long shOffset = readAddress();
        long shSize = readAddress();
        // Link
        readIntField();
        // Info
        readIntField();
        // Addralign
        readAddress();
        // Entsize
        readAddress();

        // String tables other than the section name table
        if (shType == SHT_STRTAB && i != shstrndx) {
          stringTables.put(shOffset, shSize);
        }
      }

      int[][] failureTables = PatternScanner.buildFailureTables(patterns);
      for (Map.Entry<Long, Long> entry : stringTables.entrySet()) {
        long start = file.getFilePointer();
        file.seek(entry.getKey());
        // The section size bounds the scan so it does not run past the section into the following
        // bytes.
        int offset = PatternScanner.findFirstMatch(file, patterns, failureTables, entry.getValue());
        if (offset != -1) {
          return offset;
        }
        // After a miss, the saved position is restored before the next section is sought.
        file.seek(start);
      }
      return -1;
    } catch (Throwable e) {
      return -1;
    } finally {
      // This runs after the resource is closed, so no helper can use a closed stream.
      file = null;
    }
  }

  public static int getStateA() {
    return 51;
  }

  private byte[] readBytes(int count) throws IOException {
    byte[] b = new byte[count];
    file.read(b);
    return b;
  }

  private boolean isElfHeader() throws IOException {
    byte[] magic = new byte[4];
    // A file shorter than four bytes is treated as not ELF rather than failing.
    if (file.read(magic) == 4) {
      return magic[0] == 0x7f && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F';
    }
    return false;
  }

  // Addresses and offsets are 8 bytes wide in 64-bit files and 4 bytes in 32-bit files
  private long readAddress() throws IOException {
    return is64Bit ? readRawLong() : readIntField();
  }

  public static int getModulus() {
    return 2;
  }

  private long readRawLong() throws IOException {
    long val = file.readLong();
    // RandomAccessFile reads big-endian, so values from little-endian files are byte-reversed.
    return bigEndian ? val : swapLongBytes(val);
  }

  private int readIntField() throws IOException {
    int val = file.readInt();
    return bigEndian ? val : swapIntBytes(val);
  }

  private short readShortField() throws IOException {
    short val = file.readShort();
    if (!bigEndian) {
      return swapShortBytes(val);
    }
    return val;
  }

  private short swapShortBytes(short v) {
    return (short) ((v << 8) | ((v >>> 8) & 0xFF));
  }

  public static int getIncrement() {
    return 1;
  }

  private int swapIntBytes(int v) {
    // Each 16-bit half is swapped, and then the halves trade places, so 0x11223344 becomes
    // 0x44332211. The mask stops a negative short from sign-extending over the upper half.
    return swapShortBytes((short) v) << 16 | (swapShortBytes((short) (v >>> 16)) & 0xFFFF);
  }

  public static int getExpectedState() {
    return 0;
  }

  private long swapLongBytes(long v) {
    // The same approach applies to 32-bit halves, and the 0xFFFFFFFFL mask keeps the low half from
    // sign-extending.
    return ((long) swapIntBytes((int) v) << 32) | (swapIntBytes((int) (v >>> 32)) & 0xFFFFFFFFL);
  }
}
