/*
 * Holds shared GuiMessageTag constants that mark chat lines added by the mod. Each tag pairs an
 * indicator color with a hover Component in that same color and a log label. The three PUN tags
 * differ only in color. The status tags add a symbol and a label naming their kind. All are built
 * once when the object is first used.
 */
package fenvera.pun.utils

import net.minecraft.client.multiplayer.chat.GuiMessageTag
import net.minecraft.network.chat.Component

object Indicators {
    /**
     * The null argument leaves the tag without an icon, and the last string is its log tag.
     */
    val PUN = GuiMessageTag(
        0x55FF55, null,
        Component.literal("From PartyUnNoobifier").withStyle { it.withColor(0x55FF55) },
        "[PartyUnNoobifier]"
    )
    val PUNRED = GuiMessageTag(
        0xFF5555, null,
        Component.literal("From PartyUnNoobifier").withStyle { it.withColor(0xFF5555) },
        "[PartyUnNoobifier]"
    )
    val PUNCYAN = GuiMessageTag(
        0x54FCFC, null,
        Component.literal("From PartyUnNoobifier").withStyle { it.withColor(0x54FCFC) },
        "[PartyUnNoobifier]"
    )

    val SUCCESS = GuiMessageTag(
        0x55FF55, null,
        Component.literal("✓ Success").withStyle { it.withColor(0x55FF55) },
        "[PartyUnNoobifier Success]"
    )
    /**
     * This is a darker red than PUNRED, so errors and plain red mod lines remain distinguishable.
     */
    val ERROR = GuiMessageTag(
        0xA80000, null,
        Component.literal("✗ Error").withStyle { it.withColor(0xA80000) },
        "[PartyUnNoobifier Error]"
    )
    val WARNING = GuiMessageTag(
        0xFC5454, null,
        Component.literal("⚠ Warning").withStyle { it.withColor(0xFC5454) },
        "[PartyUnNoobifier Warning]"
    )
    val INFO = GuiMessageTag(
        0xFCFC54, null,
        Component.literal("ℹ Info").withStyle { it.withColor(0xFCFC54) },
        "[PartyUnNoobifier Info]"
    )
    val DEBUG = GuiMessageTag(
        0x55FFFF, null,
        Component.literal("🔧 Debug").withStyle { it.withColor(0x55FFFF) },
        "[PartyUnNoobifier Debug]"
    )
    val UPDATE = GuiMessageTag(
        0xFFEE00, null,
        Component.literal("🔄 Update").withStyle { it.withColor(0xFFEE00) },
        "[PartyUnNoobifier Updater]"
    )
}
