/*
 * Decodes every frame by first reading the trailer at the end of the data (frame count, sizes,
 * palette) and then the pixel data from the start; encode writes a single frame in the same
 * layout.
 */
package modules

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

// A sprite's frames as they stand in index 8: pixel data from the front, palette and header at the end.
object SpriteCodec {

    fun decode(data: ByteArray): List<BufferedImage> {
        val buffer = ByteBuffer.wrap(data)
        val count = buffer.getShort(data.size - 2).toInt() and 0xFFFF
        // The trailer is 7 + 8 × count bytes: two skipped shorts, the palette size byte, four
        // shorts per frame and the 2-byte count.
        buffer.position(data.size - 7 - 8 * count)
        buffer.short
        buffer.short
        val paletteSize = (buffer.get().toInt() and 0xFF) + 1
        // Holds four runs of count shorts; the third run holds the widths and the fourth the
        // heights.
        val header = IntArray(4 * count) { buffer.short.toInt() and 0xFFFF }
        // The palette sits just before the trailer at 3 bytes a colour, and index 0 is not stored;
        // a stored colour of 0 becomes 1.
        buffer.position(data.size - 7 - 8 * count - 3 * (paletteSize - 1))
        val palette = IntArray(paletteSize) { i ->
            if (i == 0) 0 else ((buffer.get().toInt() and 0xFF) shl 16 or (buffer.short.toInt() and 0xFFFF)).let { if (it == 0) 1 else it }
        }
        buffer.position(0)
        return List(count) { frame ->
            val width = header[2 * count + frame]
            val height = header[3 * count + frame]
            val flags = buffer.get().toInt()
            // Pixels are stored column by column when bit 0 is set; this maps storage order to the image.
            val order = IntArray(width * height) { if (flags and 1 != 0) (it % height) * width + it / height else it }
            val indices = IntArray(order.size) { buffer.get().toInt() and 0xFF }
            // Bit 1 of the flags adds one alpha byte for each pixel after the indices; without it
            // every pixel is opaque.
            val alphas = IntArray(order.size) { if (flags and 2 != 0) buffer.get().toInt() and 0xFF else 0xFF }
            BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply {
                order.forEachIndexed { i, pixel ->
                    val argb = if (indices[i] == 0) 0 else (alphas[i] shl 24) or palette[indices[i]]
                    setRGB(pixel % width, pixel / width, argb)
                }
            }
        }
    }

    // One frame, row by row, with a palette of the image's colours; index 0 is transparent.
    fun encode(image: BufferedImage): ByteArray {
        val argb = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        // Collects the distinct RGB values of pixels that are not fully transparent; a pixel's
        // stored index is its position here plus 1.
        val palette = argb.filter { it ushr 24 != 0 }.map { it and 0xFFFFFF }.distinct()
        require(palette.size <= 255) { "The image has ${palette.size} colours; a sprite holds at most 255." }
        val hasAlpha = argb.any { it ushr 24 in 1..254 }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeByte(if (hasAlpha) 2 else 0)
            argb.forEach { writeByte(if (it ushr 24 == 0) 0 else palette.indexOf(it and 0xFFFFFF) + 1) }
            if (hasAlpha) argb.forEach { writeByte(it ushr 24) }
            palette.forEach { writeByte(it shr 16); writeShort(it) }
            listOf(image.width, image.height).forEach { writeShort(it) }
            // Stores the colour count, which decode reads back as the palette size minus 1, then
            // one frame's header and a count of 1.
            writeByte(palette.size)
            listOf(0, 0, image.width, image.height, 1).forEach { writeShort(it) }
        }
        return out.toByteArray()
    }
}
