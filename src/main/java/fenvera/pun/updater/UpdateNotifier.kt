package fenvera.pun.updater

import fenvera.pun.i18n.TranslationManager.tr
import fenvera.pun.utils.APIData
import fenvera.pun.utils.Indicators
import fenvera.pun.utils.MessageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.minecraft.network.chat.Component

/**
 * Runs update checks off the client thread and shows the update notice in chat.
 */
object UpdateNotifier {
    /**
     * SupervisorJob keeps one failing check from cancelling the scope, so later joins and forced
     * checks can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * This runs on every join but stays silent when nothing newer is found; only forceCheck ever
     * reports "up to date".
     */
    fun onServerJoin() {
        scope.launch {
            UpdateChecker.checkForUpdates(APIData.MOD_VERSION)?.let { showNotification(it) }
        }
    }

    /**
     * Bypasses the cache; UpdateChecker answers null both when the mod is up to date and when the
     * check failed, so both get the same reply.
     */
    fun forceCheck() {
        // This is sent before launching, so the player sees it at once and ahead of the result.
        MessageUtils.sendInfo(tr("chat.update.checking"))
        scope.launch {
            val info = UpdateChecker.checkForUpdates(APIData.MOD_VERSION, forceRefresh = true)
            if (info != null) showNotification(info)
            else MessageUtils.sendSuccess(tr("chat.update.up_to_date", "version" to APIData.MOD_VERSION))
        }
    }

    fun debugShowNotification(info: UpdateInfo) = showNotification(info)

    /**
     * This runs on the IO coroutine, not the client thread. Chat order is headline, then each
     * changelog line, then the link row.
     */
    private fun showNotification(info: UpdateInfo) {
        MessageUtils.sendMessageWithIndicator(
            tr("chat.update.available", "current" to info.currentVersion, "latest" to info.latestVersion),
            Indicators.UPDATE
        )
        info.chatChangelog.forEach { MessageUtils.sendUnPrefixedMessageWithIndicator(it, Indicators.UPDATE) }
        val links = Component.empty()
            .append(MessageUtils.createOpenUrlText(tr("chat.update.download"), info.downloadUrl ?: info.pageUrl, tr("chat.update.download.hover")))
            .append(Component.literal(" "))
            .append(MessageUtils.createOpenUrlText(tr("chat.update.page"), info.pageUrl, tr("chat.update.page.hover")))
        MessageUtils.sendComponentWithIndicator(links, Indicators.UPDATE)
    }
}
