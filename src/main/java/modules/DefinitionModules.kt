/*
 * Declares the editable definition types. Each pairs a cache index and a way of splitting ids with
 * an opcode table built from op(), and each uses the shared definition editor as its panel. A
 * table's order is the order in which the editor lists absent fields. Shared pieces (the
 * five-option runs, the colour opcodes and params) are spliced in with +.
 */
package modules

import app.EditorModule
import core.cache.CacheDelegate
import javax.swing.JPanel

/**
 * A definition type: its index, how an id splits into archive (id ushr bits) and file, or the one
 * archive that holds every id as a file, and its opcode table.
 */
open class DefinitionModule(
    override val name: String,
    val index: Int,
    val bits: Int,
    val codec: OpcodeCodec,
    val fixedArchive: Int = -1,
) : EditorModule {
    /**
     * For Npc, with 7 bits, id 300 is in archive 300 ushr 7 = 2.
     */
    fun archive(id: Int) = if (fixedArchive >= 0) fixedArchive else id ushr bits
    /**
     * Keeps the low bits: 300 and 127 = 44, so Npc 300 is file 44 of archive 2. With a fixed
     * archive, the id is the file number itself.
     */
    fun file(id: Int) = if (fixedArchive >= 0) id else id and ((1 shl bits) - 1)
    override fun createPanel(cache: CacheDelegate): JPanel = DefinitionEditorPanel(this, cache)
}

/**
 * Makes five text opcodes, numbered first to first + 4 and named field1 to field5; options(30,
 * "option") gives option1 at 30 up to option5 at 34.
 */
private fun options(first: Int, field: String) = (first..first + 4).map { op(it, "$field${it - first + 1}", "t") }
/**
 * Shared by the npc, item and object tables at the same numbers, 40 to 42.
 */
private val colours = listOf(op(40, "recolours", "b[ss]"), op(41, "retextures", "b[ss]"), op(42, "recolourPalette", "b[B]"))
/**
 * Opcode 249 appears in every table except the enum one, and it is the only opcode of structs.
 */
private val params = op(249, "params", "p")

val npcCodec = OpcodeCodec(listOf(
    op(1, "models", "b[s]"), op(2, "name", "t"), op(12, "size", "b"), op(13, "standAnimation", "s"),
    op(14, "walkAnimation", "s"), op(17, "walkAnimations", "ssss"),
) + options(30, "option") + colours + listOf(
    op(60, "headModels", "b[s]"), op(93, "hiddenOnMinimap"), op(95, "combatLevel", "s"), op(97, "scaleXZ", "s"),
    op(98, "scaleY", "s"), op(99, "drawnFirst"), op(100, "ambient", "B"), op(101, "contrast", "B"),
    op(102, "headIcon", "s"), op(103, "rotationSpeed", "s"), op(106, "morphs", "ssb+[s]"), op(107, "notClickable"),
    op(109, "noSlowWalk"), op(111, "noIdleAnimation"), op(113, "shadowColours", "SS"), op(114, "shadowIntensities", "BB"),
    op(115, "unknown115", "bb"), op(118, "morphsWithDefault", "sssb+[s]"), op(119, "walkMask", "b"),
    op(121, "modelTranslations", "b[bBBB]"), op(122, "hitbarSprite", "s"), op(123, "iconHeight", "s"),
    op(125, "respawnDirection", "b"), op(127, "renderAnimation", "s"), op(128, "movementSpeed", "b"),
    op(134, "sounds", "ssssb"), op(135, "cursor1", "bs"), op(136, "cursor2", "bs"), op(137, "attackCursor", "s"), params,
))

/**
 * Items use options twice: ground options at 30 to 34 and inventory options at 35 to 39. Ten stack
 * opcodes, 100 to 109, follow as stack1 to stack10.
 */
val itemCodec = OpcodeCodec(listOf(
    op(1, "model", "s"), op(2, "name", "t"), op(4, "zoom2d", "s"), op(5, "xan2d", "s"), op(6, "yan2d", "s"),
    op(7, "xOffset2d", "S"), op(8, "yOffset2d", "S"), op(11, "stackable"), op(12, "cost", "i"), op(16, "members"),
    op(18, "stackSize", "s"), op(23, "maleModel1", "s"), op(24, "maleModel2", "s"), op(25, "femaleModel1", "s"),
    op(26, "femaleModel2", "s"),
) + options(30, "groundOption") + options(35, "inventoryOption") + colours + listOf(
    op(65, "tradeable"), op(78, "maleModel3", "s"), op(79, "femaleModel3", "s"), op(90, "maleHead1", "s"),
    op(91, "femaleHead1", "s"), op(92, "maleHead2", "s"), op(93, "femaleHead2", "s"), op(95, "zan2d", "s"),
    op(96, "unknown96", "b"), op(97, "notedId", "s"), op(98, "notedTemplate", "s"),
) + (100..109).map { op(it, "stack${it - 99}", "ss") } + listOf(
    op(110, "scaleX", "s"), op(111, "scaleY", "s"), op(112, "scaleZ", "s"), op(113, "ambient", "B"),
    op(114, "contrast", "B"), op(115, "team", "b"), op(121, "lentId", "s"), op(122, "lentTemplate", "s"),
    op(125, "maleWieldOffsets", "BBB"), op(126, "femaleWieldOffsets", "BBB"), op(127, "groundCursor1", "bs"),
    op(128, "groundCursor2", "bs"), op(129, "inventoryCursor1", "bs"), op(130, "inventoryCursor2", "bs"),
    op(132, "quests", "b[s]"), params,
))

/**
 * A single op is added with + as one element; this table also has member options at 150 to 154.
 */
val objectCodec = OpcodeCodec(listOf(
    op(1, "typedModels", "b[sb]"), op(2, "name", "t"), op(5, "models", "b[s]"), op(14, "sizeX", "b"),
    op(15, "sizeY", "b"), op(17, "notSolid"), op(18, "notBlockingProjectiles"), op(19, "interactive", "b"),
    op(21, "contouredGround"), op(22, "flatShading"), op(23, "occludes"), op(24, "animation", "s"),
    op(27, "clipType1"), op(28, "decorDisplacement", "b"), op(29, "ambient", "B"),
) + options(30, "option") + op(39, "contrast", "B") + colours + listOf(
    op(60, "mapIcon", "s"), op(62, "mirrored"), op(64, "noShadow"), op(65, "scaleX", "s"), op(66, "scaleY", "s"),
    op(67, "scaleZ", "s"), op(68, "mapScene", "s"), op(69, "accessFlags", "b"), op(70, "offsetX", "S"),
    op(71, "offsetY", "S"), op(72, "offsetZ", "S"), op(73, "obstructsGround"), op(74, "hollow"),
    op(75, "supportsItems", "b"), op(77, "morphs", "ssb+[s]"), op(78, "ambientSound", "sb"),
    op(79, "ambientSounds", "ssbb[s]"), op(81, "contourHeight", "b"), op(82, "hidden"), op(88, "noAnimationSync"),
    op(89, "randomAnimationStart"), op(90, "unknown90"), op(91, "members"), op(92, "morphsWithDefault", "sssb+[s]"),
    op(93, "contour", "bs"), op(94, "unknown94"), op(95, "contourOffset", "s"), op(96, "unknown96"),
    op(97, "adjustMapScene"), op(98, "unknown98"), op(99, "cursor1", "bs"), op(100, "cursor2", "bs"),
    op(101, "mapIconRotation", "b"), op(102, "mapSceneId", "s"), op(103, "notOccluding"), op(104, "soundVolume", "b"),
    op(105, "flipMapScene"), op(106, "animations", "b[sb]"), op(107, "mapArea", "s"),
) + options(150, "memberOption") + op(160, "unknown160", "b[s]") + params)

/**
 * Each repeated entry holds an int then a string (stringValues), or two ints (intValues), with an
 * unsigned short count.
 */
val enumCodec = OpcodeCodec(listOf(
    op(1, "keyType", "b"), op(2, "valueType", "b"), op(3, "defaultString", "t"), op(4, "defaultInt", "i"),
    op(5, "stringValues", "s[it]"), op(6, "intValues", "s[ii]"),
))

/**
 * Npc ids split on 7 bits, 128 files an archive; Item, Object and Enum use 8 bits, 256 files an
 * archive.
 */
class NpcEditorModule : DefinitionModule("Npc", 18, 7, npcCodec)
class ItemEditorModule : DefinitionModule("Item", 19, 8, itemCodec)
class ObjectEditorModule : DefinitionModule("Object", 16, 8, objectCodec)
class EnumEditorModule : DefinitionModule("Enum", 17, 8, enumCodec)
/**
 * Structs list every file of archive 26 of index 2, so an id is its file number and bits stays 0.
 */
class StructEditorModule : DefinitionModule("Struct", 2, 0, OpcodeCodec(listOf(params)), fixedArchive = 26)
