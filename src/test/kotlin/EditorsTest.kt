/*
 * Exercises the definition and configuration editors through the real Edit menu. It checks what
 * each editor lists, the bytes a save writes into the cache, how a bad value and an undecodable
 * record are reported, and npcCodec's round trip and error messages. Every UI step runs on the
 * Swing thread through onEdt or clickAnswering, which also answers any dialogs. Each test gets its
 * own cache from makeCache, and all windows are disposed after each test.
 */
import com.displee.cache.CacheLibrary
import java.awt.Component
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextArea
import modules.npcCodec
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource

class EditorsTest {

    /**
     * JUnit makes a new instance for each test by default, so every test edits its own fresh
     * cache.
     */
    private val cache = makeCache(tempDir())

    @AfterEach
    fun close() = closeWindows()

    // Opens the editor from the Edit menu and gives its tab, its id list and its field table.
    private fun open(menu: String, type: String): Triple<Component, JList<*>, JTable> {
        val frame = start(cache.path)
        clickAnswering(menuItem(frame.jMenuBar, "Edit", menu, type))
        // The editor opened from the menu is the selected tab. find then takes the first JList and
        // the first JTable inside it, with their types inferred from the Triple.
        val tab = frame.find<JTabbedPane>().selectedComponent
        return Triple(tab, tab.find(), tab.find())
    }

    private fun setField(table: JTable, field: String, value: String) = onEdt {
        // The row whose first column equals the field name gets the value in column 1. first
        // throws NoSuchElementException when no row has that name.
        table.setValueAt(value, (0 until table.rowCount).first { table.getValueAt(it, 0) == field }, 1)
    }

    /**
     * The columns are: menu, type, the expected list entries joined by commas, field, new value,
     * and then the index and file id where the first entry is stored. For example, the Npc row
     * saves "Captain" into index 18, file 1. Using '|' as the delimiter lets values contain
     * commas.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = [
        "Definitions|Npc|1 - Guard,2 - Man,3 - (error)|name|Captain|18|1",
        "Definitions|Item|3 - Coins|cost|500|19|3",
        "Definitions|Object|5 - Door|sizeX|2|16|5",
        "Configurations|Enum|7|stringValues|[1 \"uno\", 2 \"two\"]|17|7",
        "Configurations|Struct|4|params|{10=5, 11=\"x\"}|2|4",
    ])
    fun `each editor lists its definitions and saves an edit into the cache`(menu: String, type: String, listed: String, field: String, value: String, index: Int, file: Int) {
        val (tab, list, table) = open(menu, type)
        // Entries are compared as text, so the list model must hold Strings. An entry that cannot
        // be decoded is still listed, marked "(error)".
        assertEquals(listed.split(","), (0 until list.model.size).map { list.model.getElementAt(it) })
        onEdt { list.selectedIndex = 0 }
        setField(table, field, value)
        clickAnswering(tab.find<JButton>("Save"))
        val expected = mapOf(
            "Npc" to bytes(2, "Captain", 12, 1, 95, 0, 21, 0),
            "Item" to bytes(2, "Coins", 11, 12, 0, 0, 1, 244, 0),
            "Object" to bytes(2, "Door", 14, 2, 0),
            "Enum" to bytes(1, 'i'.code, 2, 's'.code, 5, 0, 2, 0, 0, 0, 1, "uno", 0, 0, 0, 2, "two", 0),
            "Struct" to bytes(249, 2, 0, 0, 0, 10, 0, 0, 0, 5, 1, 0, 0, 11, "x", 0),
        )
        // Struct definitions live in archive 26 of index 2, and every other type here lives in
        // archive 0 of its index. A new library is opened on the path, so the bytes are read back
        // from the files.
        assertArrayEquals(expected[type], CacheLibrary.create(cache.path).data(index, if (type == "Struct") 26 else 0, file))
    }

    @Test
    fun `a bad value is refused and a broken definition shows its error`() {
        val (tab, list, table) = open("Definitions", "Npc")
        onEdt { list.selectedIndex = 0 }
        setField(table, "combatLevel", "abc")
        // The null answer presses OK on the refusal message, and the returned list holds its text.
        val refused = clickAnswering(tab.find<JButton>("Save"), null)
        assertEquals(listOf("Invalid value for combatLevel: 'abc' is not a number"), refused)
        // The bytes are still exactly what makeCache wrote, so a refused save leaves the cache
        // untouched.
        assertArrayEquals(bytes(2, "Guard", 12, 1, 95, 0, 21, 0), CacheLibrary.create(cache.path).data(18, 0, 1))

        // Row 2 is npc 3, whose stored data starts with an opcode the codec does not know. The
        // editor shows the error text in place of the fields.
        onEdt { list.selectedIndex = 2 }
        assertEquals("Npc 3: unknown opcode 200", tab.find<JTextArea>().text)
    }

    @Test
    fun `the codec gives back the same bytes and its text reads back`() {
        val data = bytes(1, 2, 0, 10, 0, 11, 2, "Guard", 30, "Talk-to", 40, 1, 0, 5, 0, 6, 100, 0xF6, 106, 255, 255, 0, 5, 1, 0, 1, 0, 2,
            113, 0xFF, 0xFE, 0, 1, 121, 1, 0, 1, 2, 0xFD, 249, 2, 1, 0, 0, 7, "hi", 0, 0, 0, 1, 0, 0, 0, 9, 0)
        val fields = npcCodec.decode(data)
        // Encoding the decoded fields must reproduce the input byte for byte.
        assertArrayEquals(data, npcCodec.encode(fields))
        assertEquals("[0 1 2 -3]", npcCodec.format(npcCodec.opcode(121)!!, fields.getValue(121)))
        fields.forEach { (number, value) ->
            val opcode = npcCodec.opcode(number)!!
            // Each field's text form must parse back to an equal value. The field name is passed
            // as the failure message so a failing opcode is named.
            assertEquals(value, npcCodec.parse(opcode, npcCodec.format(opcode, value)), opcode.field)
        }
    }

    @Test
    fun `the codec names what it cannot read or parse`() {
        // decode is expected to throw IllegalStateException and parse IllegalArgumentException.
        // The helpers return only the message text.
        fun decodeError(vararg parts: Any) = assertThrows(IllegalStateException::class.java) { npcCodec.decode(bytes(*parts)) }.message
        assertEquals("unknown opcode 200", decodeError(2, "A", 200, 0))
        // A value cut short names both the opcode number and its field.
        assertEquals("opcode 95 (combatLevel): data ends early", decodeError(95, 1))
        fun parseError(number: Int, text: String) =
            assertThrows(IllegalArgumentException::class.java) { npcCodec.parse(npcCodec.opcode(number)!!, text) }.message
        // Every parse error begins with the field name, followed by what was wrong with the text.
        assertEquals("size: 300 is out of range 0..255", parseError(12, "300"))
        assertEquals("models: value ends early", parseError(1, "[1, 2"))
        assertEquals("morphs: 0 entries do not fit its count", parseError(106, "1 2 []"))
        assertEquals("params: 'x' is not a number", parseError(249, "{1=x}"))
        assertEquals("hiddenOnMinimap: expected true", parseError(93, "yes"))
    }
}
