package app.ble.gatt

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class IntegrityTest {
    @get:Rule val folder = TemporaryFolder()

    private fun file(bytes: ByteArray): File = folder.newFile().apply { writeBytes(bytes) }

    // 4094 filler bytes, then NEEDLE across the end of the first 4096-byte chunk.
    private val straddling by lazy { file(ByteArray(4094) { 'a'.code.toByte() } + "NEEDLE".toByteArray()) }

    // For each chunk the scanner reads, whether its buffer holds the pattern.
    private fun scan(file: File, pattern: String): List<Boolean> {
        return PatternScanner(file, 16).use { scanner ->
            generateSequence { if (scanner.fillBuffer()) scanner.bufferContains(pattern.toByteArray()) else null }.toList()
        }
    }

    private fun search(file: File, start: Long, size: Long, vararg patterns: String): Pair<Int, Set<Int>> {
        val keys = patterns.map { ByteChunk(it.toByteArray()) }.toTypedArray()
        val tables = PatternScanner.buildFailureTables(keys)
        return RandomAccessFile(file, "r").use {
            it.seek(start)
            val first = PatternScanner.findFirstMatch(it, keys, tables, size)
            it.seek(start)
            first to PatternScanner.findAllMatches(it, keys, tables, size)
        }
    }

    @Test
    fun patternScannerFindsAPatternAcrossAChunkBoundaryAndAllPatternsOfARegion() {
        assertEquals(listOf(false, true), scan(straddling, "NEEDLE"))
        // A closed scanner has let its file go.
        val closed = PatternScanner(straddling, 16).apply { close() }
        assertThrows(IOException::class.java) { closed.fillBuffer() }
        assertEquals(2 to setOf(0, 2), search(straddling, 4090, 10, "NEEDLE", "zz", "aaN"))
    }

    @Test
    fun scannerBufferHoldsOnlyTheBytesReadFromTheFile() {
        // After the short second chunk, the rest of the buffer still holds the first chunk.
        assertEquals(listOf(false, false), scan(straddling, "LEa"))
        assertEquals(listOf(false), scan(file("abc".toByteArray()), "\u0000\u0000"))
    }

    @Test
    fun multiPatternSearchFallsBackOnSelfOverlapAndMatchesHighBytes() {
        // After ABAABAA the next A fails the C, and the search must go on from ABAA.
        assertEquals(0 to setOf(0), search(file("ABAABAABAAC".toByteArray()), 0, 11, "ABAABAAC"))
        assertEquals(0 to setOf(0), search(file("café".toByteArray()), 0, 5, "é"))
        // A prefix longer than 127 bytes falls back too.
        assertEquals(0 to setOf(0), search(file("a".repeat(300).toByteArray()), 0, 300, "a".repeat(200)))
    }

    @Test
    fun stringTablesOfAnElfFileAreSearchedSectionBySection() {
        // ElfSymbolReader.find stops where BufferedRandomAccessFile opens the file with a hidden
        // mode string (BufferedRandomAccessFile.java:24): the search starts past it, on a section.
        val names = "\u0000.shstrtab\u0000.dynstr\u0000".toByteArray()
        val dynstr = "\u0000libc.so\u0000hook_me\u0000".toByteArray()
        val elf = ByteBuffer.allocate(128 + 3 * 64).order(ByteOrder.LITTLE_ENDIAN)
        elf.put(byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1, 0)).put(ByteArray(8))
        elf.putShort(3).putShort(0xB7).putInt(1).putLong(0).putLong(0).putLong(128).putInt(0)
        elf.putShort(64).putShort(0).putShort(0).putShort(64).putShort(3).putShort(1)
        elf.put(names).put(dynstr)
        elf.position(128 + 64)
        for ((name, offset, size) in listOf(Triple(1, 64, names.size), Triple(11, 64 + names.size, dynstr.size))) {
            elf.putInt(name).putInt(ElfSymbolReader.SHT_STRTAB).putLong(0).putLong(0).putLong(offset.toLong())
                .putLong(size.toLong()).putInt(0).putInt(0).putLong(1).putLong(0)
        }
        val file = file(elf.array())
        // The text .dynstr stands in the section name table, before .dynstr: only that table holds it.
        assertEquals(1 to setOf(1), search(file, 64L + names.size, dynstr.size.toLong(), ".dynstr", "hook_me"))
        assertEquals(0 to setOf(0), search(file, 64, names.size.toLong(), ".dynstr", "hook_me"))
    }

    @Test
    fun mapsLineStopsAtItsHiddenSeparators() {
        // The field separator (MemoryMapEntry.java:22) decodes to a character no maps line holds,
        // so the whole line is one field; split per character by another hidden separator
        // (line 25), the start address gets a hidden prefix and Long.decode fails (line 26).
        val line = "7f1c2a000000-7f1c2a021000 r-xp 00000000 08:01 1234   /usr/lib/libc.so"
        assertThrows(NumberFormatException::class.java) { MemoryMapEntry(line) }
    }

    @Test
    fun nodeTreeIsVisitedAndWrittenInBuildOrder() {
        val root = TreeNode(2, 5, 2, 9L)
        val text = TextField(root, "id")
        val link = root.newLink("type", "pre")
        val visitor = object : NodeVisitor {
            override fun visit(node: TreeNode): ChildNode = OffsetCheckpoint(node, 300L)
            override fun apply(context: JsonFilterContext): NamedNode = NamedNode(root, "")
        }
        root.children = listOf(text, link, root.accept(visitor))
        root.weight = 0x100005L
        val out = PrefixedByteStream()
        root.writeTo(out, link.value.toLong())
        root.children.forEach { it.writeTo(out) }
        val expected = byteArrayOf(42, 2, 1, 5) + byteArrayOf(0, 2) + "id".toByteArray() +
            byteArrayOf(1, 4) + "link".toByteArray() + byteArrayOf(4) + "type".toByteArray() + byteArrayOf(3) + "pre".toByteArray() +
            byteArrayOf(2, 0xAC.toByte(), 2)
        assertArrayEquals(expected, out.toByteArray())
    }
}
