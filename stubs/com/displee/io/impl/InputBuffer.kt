// Stand-in for com.displee:disio (not served): only the members that rs-cache-library calls.
package com.displee.io.impl

import com.displee.io.Buffer
import com.displee.io.xtea

class InputBuffer(data: ByteArray) : Buffer(data) {

    fun readByte() = data[offset++]

    fun readUnsignedByte() = readByte().toInt() and 0xff

    fun readUnsignedShort() = (readUnsignedByte() shl 8) or readUnsignedByte()

    fun read24BitInt() = (readUnsignedByte() shl 16) or readUnsignedShort()

    fun readInt() = (readUnsignedShort() shl 16) or readUnsignedShort()

    fun readBigSmart() = if (data[offset] < 0) readInt() and 0x7FFFFFFF else readUnsignedShort()

    fun readBytes(length: Int) = ByteArray(length).also { readBytes(it) }

    fun readBytes(dest: ByteArray) {
        System.arraycopy(data, offset, dest, 0, dest.size)
        offset += dest.size
    }

    fun decryptXTEA(keys: IntArray, start: Int, end: Int) = xtea(data, keys, start, end, false)
}
