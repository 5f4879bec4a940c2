/*
 * Tests SpriteCodec directly on the hand-written SPRITE_FRAMES and SPRITE_ALPHA arrays, then
 * through the sprite editor on a makeCache cache. It covers decoded pixels, an encode and decode
 * round trip, the limit on colours, and the editor's list, preview, PNG export and PNG
 * replacement. Pixels are compared as lists of ARGB ints read row by row.
 */
import com.displee.cache.CacheLibrary
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTabbedPane
import modules.SpriteCodec
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class SpriteTest {

    @AfterEach
    fun close() = closeWindows()

    /**
     * Pixel n gets colour n * 100, for n from 0 to 255. The largest is 25500, so all 256 colours
     * are distinct, one more than a sprite may hold.
     */
    private fun colourful() = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB).apply { (0 until 256).forEach { setRGB(it % 16, it / 16, it * 100) } }

    /**
     * Passing null makes getRGB allocate the array. A scan size of width gives row-major order.
     */
    private fun pixels(image: BufferedImage) = image.getRGB(0, 0, image.width, image.height, null, 0, image.width).toList()

    @Test
    fun `decodes hand-written frames, column order and alpha`() {
        val frames = SpriteCodec.decode(SPRITE_FRAMES)
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFF0000FF.toInt()), pixels(frames[0]))
        // A transparent pixel decodes as 0.
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFF0000FF.toInt(), 0, 0xFF0000FF.toInt()), pixels(frames[1]))
        assertEquals(listOf(0xFF00FF00.toInt(), 0x8000FF00.toInt()), pixels(SpriteCodec.decode(SPRITE_ALPHA).single()))
    }

    @Test
    fun `encodes an image that decodes to the same pixels, and refuses too many colours`() {
        val image = BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB).apply {
            // The six pixels include a fully transparent pixel, a partly transparent one and a
            // repeated colour. The round trip must keep every one of them exactly.
            setRGB(0, 0, 3, 2, intArrayOf(0xFF123456.toInt(), 0, 0x40ABCDEF, 0xFF123456.toInt(), 0xFF000001.toInt(), 0xFFFFFFFF.toInt()), 0, 3)
        }
        assertEquals(pixels(image), pixels(SpriteCodec.decode(SpriteCodec.encode(image)).single()))
        assertThrows(IllegalArgumentException::class.java) { SpriteCodec.encode(colourful()) }
    }

    @Test
    fun `the sprite editor shows, exports and replaces sprites`() {
        val cache = makeCache(tempDir())
        val frame = start(cache.path)
        clickAnswering(menuItem(frame.jMenuBar, "Edit", "Definitions", "Sprite"))
        val tab = frame.find<JTabbedPane>().selectedComponent
        val list = tab.find<JList<*>>()
        // Sprites 0 and 1 are the two archives makeCache put in index 8.
        assertEquals(listOf(0, 1), (0 until list.model.size).map { list.model.getElementAt(it) })
        onEdt { list.selectedIndex = 0 }
        // Every label with an ImageIcon, in component order, one per frame.
        val shown = tab.all().filterIsInstance<JLabel>().mapNotNull { it.icon as? ImageIcon }.map { it.image as BufferedImage }.toList()
        assertEquals(SpriteCodec.decode(SPRITE_FRAMES).map { pixels(it) }, shown.map { pixels(it) })

        val out = tempDir()
        // Frames are written as <sprite>_<frame>.png, so 0_1.png is frame 1 of sprite 0.
        clickAnswering(tab.find<JButton>("Export PNG"), out)
        assertEquals(pixels(shown[1]), pixels(ImageIO.read(File(out, "0_1.png"))))

        val png = File(out, "0_0.png")
        clickAnswering(tab.find<JButton>("Replace from PNG"), png)
        // 0_0.png holds one frame, so sprite 0 now decodes to a single frame with that PNG's
        // pixels.
        assertEquals(pixels(ImageIO.read(png)), pixels(SpriteCodec.decode(CacheLibrary.create(cache.path).data(8, 0, 0)!!).single()))

        val colourful = File(out, "colourful.png").also { ImageIO.write(colourful(), "png", it) }
        val before = CacheLibrary.create(cache.path).data(8, 0, 0)
        // The null answer presses OK on the refusal. The stored bytes must be unchanged
        // afterwards.
        assertEquals(listOf("The image has 256 colours; a sprite holds at most 255."), clickAnswering(tab.find<JButton>("Replace from PNG"), colourful, null))
        assertArrayEquals(before, CacheLibrary.create(cache.path).data(8, 0, 0))
    }
}
