// Stand-in for com.displee:disio (not served): only the members that rs-cache-library calls.
package com.displee.io

import java.math.BigInteger

abstract class Buffer(protected var data: ByteArray) {

    var offset = 0

    fun raw() = data

    fun remaining() = data.size - offset

    fun array(start: Int = 0, end: Int = offset) = data.copyOfRange(start, end)

    companion object {
        fun cryptRSA(data: ByteArray, exponent: BigInteger, modulus: BigInteger): ByteArray =
            BigInteger(data).modPow(exponent, modulus).toByteArray()
    }
}

// XTEA over whole 8-byte blocks in [start, end) of the array, in place.
internal fun xtea(data: ByteArray, keys: IntArray, start: Int, end: Int, encrypt: Boolean) {
    val delta = -0x61c88647
    fun int(i: Int) = (0..3).fold(0) { v, k -> (v shl 8) or (data[i + k].toInt() and 0xff) }
    fun put(i: Int, v: Int) = (0..3).forEach { data[i + it] = (v ushr (24 - 8 * it)).toByte() }
    for (block in start until start + (end - start) / 8 * 8 step 8) {
        var v0 = int(block)
        var v1 = int(block + 4)
        var sum = if (encrypt) 0 else delta * 32
        repeat(32) {
            if (encrypt) {
                v0 += (((v1 shl 4) xor (v1 ushr 5)) + v1) xor (sum + keys[sum and 3])
                sum += delta
                v1 += (((v0 shl 4) xor (v0 ushr 5)) + v0) xor (sum + keys[(sum ushr 11) and 3])
            } else {
                v1 -= (((v0 shl 4) xor (v0 ushr 5)) + v0) xor (sum + keys[(sum ushr 11) and 3])
                sum -= delta
                v0 -= (((v1 shl 4) xor (v1 ushr 5)) + v1) xor (sum + keys[sum and 3])
            }
        }
        put(block, v0)
        put(block + 4, v1)
    }
}
