/*
 * Turns a kind string into a tree of Scalar, Repeat and Params parts, and the codec walks that
 * tree in four ways. It reads and writes the cache's byte stream, formats a field as one line of
 * text, and parses that text back with range and count checks. Every field value is a positional
 * list that matches the opcode's parts, and format writes the notation that parse reads.
 */
package modules

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * One opcode of a definition format. Its kind spells out its data: b/B an unsigned/signed byte,
 * s/S an unsigned/signed short, m a 24-bit int, i an int, t a string, p params; a count (b or s,
 * with + for count + 1) before [..] repeats what the brackets hold. An empty kind is a flag.
 */
class Opcode(val number: Int, val field: String, kind: String) {
    /**
     * One IntArray cursor is shared down the recursion, so a nested call leaves it past the inner
     * parts. For example, "ssb+[s]" gives Scalar s, Scalar s, then Repeat(b, plus one, [Scalar
     * s]).
     */
    val parts: List<Part> = parseKind(kind, intArrayOf(0))

    // A lone string is shown and read as plain text, without quotes.
    val isText = parts.singleOrNull().let { it is Scalar && it.type == 't' }
}

fun op(number: Int, field: String, kind: String = "") = Opcode(number, field, kind)

sealed class Part
class Scalar(val type: Char) : Part()
class Repeat(val count: Char, val plusOne: Boolean, val inner: List<Part>) : Part()
object Params : Part()

private fun parseKind(kind: String, at: IntArray): List<Part> {
    val parts = mutableListOf<Part>()
    /**
     * Stops at ']' so that a bracketed call returns its inner parts, and the caller then steps
     * over the bracket.
     */
    while (at[0] < kind.length && kind[at[0]] != ']') {
        val c = kind[at[0]++]
        val plusOne = kind.getOrNull(at[0]) == '+'
        if (plusOne) at[0]++
        parts += when {
            kind.getOrNull(at[0]) == '[' -> Repeat(c, plusOne, parseKind(kind, at.also { it[0]++ })).also { at[0]++ }
            c == 'p' -> Params
            else -> Scalar(c)
        }
    }
    return parts
}

/**
 * Sets the allowed values for each scalar type, checked when text is parsed; a repeat's count is
 * checked against the range of its count type as well.
 */
private val ranges = mapOf('b' to 0..255, 'B' to -128..127, 's' to 0..65535, 'S' to -32768..32767, 'm' to 0..0xFFFFFF, 'i' to Int.MIN_VALUE..Int.MAX_VALUE)

/**
 * Reads and writes a definition as the stream of opcodes the cache holds, ended by opcode 0. A
 * field's value is the list of what its kind reads: Ints, Strings, lists of such lists for a
 * repeat, and a map of key to Int or String for params.
 */
class OpcodeCodec(val opcodes: List<Opcode>) {

    private val byNumber = opcodes.associateBy { it.number }

    fun opcode(number: Int) = byNumber[number]

    // Returns fields in stream order. It ends only at opcode 0 and throws IllegalStateException
    // when the data runs out or an opcode is missing from the table.
    fun decode(data: ByteArray): LinkedHashMap<Int, List<Any>> {
        val buffer = ByteBuffer.wrap(data)
        val fields = LinkedHashMap<Int, List<Any>>()
        while (true) {
            if (!buffer.hasRemaining()) throw IllegalStateException("data ends before opcode 0")
            val number = buffer.get().toInt() and 0xFF
            if (number == 0) return fields
            val opcode = byNumber[number] ?: throw IllegalStateException("unknown opcode $number")
            fields[number] = try {
                read(buffer, opcode.parts)
            } catch (e: RuntimeException) {
                throw IllegalStateException("opcode $number (${opcode.field}): ${e.message ?: "data ends early"}")
            }
        }
    }

    // Writes each field as its opcode byte followed by its parts, in the map's order, then a
    // closing 0; a number missing from the table throws.
    fun encode(fields: Map<Int, List<Any>>): ByteArray {
        val out = ByteArrayOutputStream()
        fields.forEach { (number, value) ->
            out.write(number)
            write(out, byNumber.getValue(number).parts, value)
        }
        out.write(0)
        return out.toByteArray()
    }

    private fun read(buffer: ByteBuffer, parts: List<Part>): List<Any> = parts.map { part ->
        when (part) {
            is Scalar -> readScalar(buffer, part.type)
            is Repeat -> List(readScalar(buffer, part.count) as Int + (if (part.plusOne) 1 else 0)) { read(buffer, part.inner) }
            // Params are a count byte, then for each entry a type byte (1 for a string, else an
            // int), a 24-bit key and the value.
            Params -> LinkedHashMap<Int, Any>().apply {
                repeat(readScalar(buffer, 'b') as Int) {
                    val type = if (readScalar(buffer, 'b') == 1) 't' else 'i'
                    this[readScalar(buffer, 'm') as Int] = readScalar(buffer, type)
                }
            }
        }
    }

    // Reads are big-endian; lowercase types mask to unsigned, so byte 0xFF reads as 255 for b and
    // as -1 for B.
    private fun readScalar(buffer: ByteBuffer, type: Char): Any = when (type) {
        'b' -> buffer.get().toInt() and 0xFF
        'B' -> buffer.get().toInt()
        's' -> buffer.short.toInt() and 0xFFFF
        'S' -> buffer.short.toInt()
        'm' -> ((buffer.get().toInt() and 0xFF) shl 16) or (buffer.short.toInt() and 0xFFFF)
        'i' -> buffer.int
        else -> {
            // Any other type reads a zero-terminated CP1252 string; the terminator is consumed but
            // not kept.
            val start = buffer.position()
            while (buffer.get().toInt() != 0) Unit
            String(buffer.array(), start, buffer.position() - start - 1, CP1252)
        }
    }

    private fun write(out: ByteArrayOutputStream, parts: List<Part>, value: List<Any>) {
        parts.forEachIndexed { i, part ->
            val v = value[i]
            when (part) {
                is Scalar -> writeScalar(out, part.type, v)
                is Repeat -> {
                    val list = v as List<*>
                    writeScalar(out, part.count, list.size - (if (part.plusOne) 1 else 0))
                    list.forEach { write(out, part.inner, it as List<Any>) }
                }
                Params -> {
                    val map = v as Map<*, *>
                    writeScalar(out, 'b', map.size)
                    // A String value is written as type 1 with a string body; any other value as
                    // type 0 with a 4-byte int.
                    map.forEach { (key, param) ->
                        writeScalar(out, 'b', if (param is String) 1 else 0)
                        writeScalar(out, 'm', key!!)
                        writeScalar(out, if (param is String) 't' else 'i', param!!)
                    }
                }
            }
        }
    }

    private fun writeScalar(out: ByteArrayOutputStream, type: Char, value: Any) {
        // A String is written as CP1252 bytes plus a 0, whatever the type.
        if (value is String) {
            out.write(value.toByteArray(CP1252))
            out.write(0)
            return
        }
        val bytes = when (type) { 'b', 'B' -> 1; 's', 'S' -> 2; 'm' -> 3; else -> 4 }
        // Writes big-endian, keeping the low 8 bits at each shift: 300 as s writes 0x01 then 0x2C,
        // and -1 as B writes 0xFF.
        for (shift in (bytes - 1) * 8 downTo 0 step 8) out.write(value as Int ushr shift)
    }

    /** The field's value as the one line of text that [parse] reads back. */
    fun format(opcode: Opcode, value: List<Any>): String = when {
        opcode.parts.isEmpty() -> "true"
        opcode.isText -> value[0] as String
        else -> formatParts(opcode.parts, value)
    }

    // Joins parts with spaces, repeats as [a, b] and params as {key=value}; recolours holding two
    // pairs shows as [10 20, 30 40].
    private fun formatParts(parts: List<Part>, value: List<Any>): String = parts.indices.joinToString(" ") { i ->
        when (val part = parts[i]) {
            is Scalar -> value[i].let { if (it is String) quote(it) else it.toString() }
            is Repeat -> (value[i] as List<*>).joinToString(", ", "[", "]") { formatParts(part.inner, it as List<Any>) }
            Params -> (value[i] as Map<*, *>).entries.joinToString(", ", "{", "}") { (k, v) -> "$k=${if (v is String) quote(v) else v}" }
        }
    }

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** Reads a field's text back; a value that does not fit its kind throws, naming the field. */
    fun parse(opcode: Opcode, text: String): List<Any> = try {
        when {
            // A flag accepts only true; it is removed by clearing its cell.
            opcode.parts.isEmpty() -> if (text.trim() == "true") emptyList() else error("expected true")
            opcode.isText -> listOf(text)
            else -> {
                // Each token is a quoted string with backslash escapes, one of [ ] { } , = or a
                // run of other non-space characters; any tokens left after the parts are an error.
                val tokens = TOKEN.findAll(text).map { it.value }.toMutableList()
                parseParts(opcode.parts, tokens).also { if (tokens.isNotEmpty()) error("unexpected '${tokens[0]}'") }
            }
        }
    } catch (e: RuntimeException) {
        // Any failure, including the IllegalStateException from error(), becomes an
        // IllegalArgumentException prefixed with the field name, which the editor catches to
        // refuse the save.
        throw IllegalArgumentException("${opcode.field}: ${e.message}")
    }

    private fun parseParts(parts: List<Part>, tokens: MutableList<String>): List<Any> = parts.map { part ->
        fun next() = tokens.removeFirstOrNull() ?: error("value ends early")
        fun expect(t: String) = next().let { if (it != t) error("expected '$t' at '$it'") }
        fun scalar(type: Char): Any = next().let { token ->
            if (type == 't' || token.startsWith("\"")) {
                // A t part needs a quoted token, and a numeric part must not be quoted. The quotes
                // are stripped, and each backslash escape keeps the character after it.
                if (type != 't' || !token.startsWith("\"")) error("'$token' is not a ${if (type == 't') "quoted string" else "number"}")
                token.substring(1, token.length - 1).replace(Regex("\\\\(.)"), "$1")
            } else {
                val number = token.toIntOrNull() ?: error("'$token' is not a number")
                // For example, 300 fails for a b part, since b allows 0..255.
                if (number !in ranges.getValue(type)) error("$number is out of range ${ranges[type]}")
                number
            }
        }
        fun <T> items(open: String, close: String, item: () -> T): List<T> {
            expect(open)
            if (tokens.firstOrNull() == close) return emptyList<T>().also { next() }
            val list = mutableListOf(item())
            // After each item, the next token must be ',' (another item follows) or the closing
            // token (the list ends).
            while (next().also { if (it != close && it != ",") error("expected ',' or '$close' at '$it'") } == ",") list += item()
            return list
        }
        when (part) {
            is Scalar -> scalar(part.type)
            is Repeat -> items("[", "]") { parseParts(part.inner, tokens) }.also {
                val count = it.size - (if (part.plusOne) 1 else 0)
                // For b+, a list of 1 to 256 entries fits, since the stored count is size - 1; an
                // empty b+ list fails.
                if (count !in ranges.getValue(part.count)) error("${it.size} entries do not fit its count")
            }
            Params -> LinkedHashMap<Int, Any>().apply {
                items("{", "}") {
                    val key = scalar('m') as Int
                    expect("=")
                    // A quoted value makes a string param; anything else makes an int param.
                    this[key] = scalar(if (tokens.firstOrNull()?.startsWith("\"") == true) 't' else 'i')
                }
            }
        }
    }

    companion object {
        private val CP1252 = charset("windows-1252")
        private val TOKEN = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|[\\[\\]{},=]|[^\\s\\[\\]{},=\"]+")
    }
}
