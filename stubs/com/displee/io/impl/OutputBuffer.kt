// Stand-in for com.displee:disio (not served): only the members that rs-cache-library calls.
package com.displee.io.impl

import com.displee.io.Buffer
import com.displee.io.xtea

class OutputBuffer(capacity: Int) : Buffer(ByteArray(capacity)) {

    fun writeByte(value: Int): OutputBuffer {
        if (offset == data.size) data = data.copyOf(maxOf(16, data.size * 2))
        data[offset++] = value.toByte()
        return this
    }

    fun writeShort(value: Int) = writeByte(value shr 8).writeByte(value)

    fun write24BitInt(value: Int) = writeByte(value shr 16).writeShort(value)

    fun writeInt(value: Int) = writeShort(value shr 16).writeShort(value)

    fun writeBigSmart(value: Int) = if (value < 32768) writeShort(value) else writeInt(value or Int.MIN_VALUE)

    fun writeBytes(bytes: ByteArray) = writeBytes(bytes, 0, bytes.size)

    fun writeBytes(bytes: ByteArray, offset: Int, length: Int): OutputBuffer {
        for (i in offset until offset + length) writeByte(bytes[i].toInt())
        return this
    }

    fun encryptXTEA(keys: IntArray, start: Int, end: Int) = xtea(data, keys, start, end, true)
}
