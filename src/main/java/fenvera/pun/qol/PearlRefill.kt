package fenvera.pun.qol

import fenvera.pun.config.ConfigManager
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.PunLogger
import net.minecraft.client.Minecraft
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Handles automatic Ender Pearl refill on dungeon/Kuudra entry.
 *
 * On entry, counts existing Ender Pearls in the inventory, then fetches
 * the missing amount via `/gfs ender_pearl <needed>`.
 */
object PearlRefill {

    /**
     * Logger is a private instance, so PearlRefill log lines stay under their own tag.
     */
    private val logger = PunLogger("PUN - PearlRefill")

    /**
     * Read on every access rather than cached, so each call sees the current client instance.
     */
    private val client: Minecraft
        get() = Minecraft.getInstance()

    /**
     * Call this when the player is confirmed to have entered a dungeon or Kuudra.
     * Counts pearls and fetches missing amount to reach the configured target.
     */
    fun onInstanceEntry(type: InstanceType) {
        val config = ConfigManager.config

        // The master switch is checked first; the per-instance toggles below cannot turn refill on
        // by themselves.
        if (!config.isPearlRefillEnabled) return

        // The `when` is exhaustive over InstanceType, so adding an enum value fails compilation
        // here until it is mapped to a toggle.
        val typeEnabled = when (type) {
            InstanceType.DUNGEON -> config.isPearlRefillInDungeonsEnabled
            InstanceType.KUUDRA  -> config.isPearlRefillInKuudraEnabled
        }
        if (!typeEnabled) return

        val targetAmount = config.pearlRefillTargetAmount
        // A zero or negative target means no fetch is ever sent, regardless of how many pearls are
        // held.
        if (targetAmount <= 0) {
            logger.debugIf("Pearl refill skipped — target amount is 0")
            return
        }

        // With no player, the count is 0, so the full target amount gets requested.
        val currentCount = countPearls()
        if (currentCount >= targetAmount) {
            logger.debugIf("Pearl refill skipped — already have $currentCount/$targetAmount")
            return
        }

        // Always at least 1 here, since currentCount < targetAmount; e.g. target 16 with 9 held
        // requests 7.
        val needed = targetAmount - currentCount
        logger.infoIf("Pearl refill: $currentCount → $targetAmount (fetching $needed)")

        // Fetch the missing pearls
        ChatUtils.command("gfs ender_pearl $needed")
    }

    // =========================================================================
    // Counting
    // =========================================================================

    /** Counts the total number of Ender Pearl items in the player's full inventory. */
    private fun countPearls(): Int {
        // Returns 0 when the player is not loaded instead of failing.
        val player = client.player ?: return 0
        var count = 0
        // Walks every slot up to containerSize, not just the hotbar, and sums stack counts, so two
        // stacks of 5 and 11 give 16.
        for (slot in 0 until player.inventory.containerSize) {
            val stack: ItemStack = player.inventory.getItem(slot)
            if (stack.item == Items.ENDER_PEARL) count += stack.count
        }
        return count
    }

    // =========================================================================
    // Instance type
    // =========================================================================

    enum class InstanceType { DUNGEON, KUUDRA }
}
