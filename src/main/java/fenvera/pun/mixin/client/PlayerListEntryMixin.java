/*
 * After PlayerTabOverlay.getNameForDisplay returns, rewrites a tab-list entry's display name with
 * the matching player's rank component from RanksManager. The player is first looked up by profile
 * name; failing that, every known name is tried against the displayed text and the first one with
 * a component wins. Once a player is found, the entry is rewritten the same way as name tags.
 * Every type except COLORED_NAME strips the server rank, the replacement is built by type and
 * swapped in with replaceUsername.
 */
package fenvera.pun.mixin.client;

import fenvera.pun.ranks.RanksManager;
import fenvera.pun.utils.TextUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public class PlayerListEntryMixin {

    /**
     * Cancellable RETURN injection lets setReturnValue replace the display name the method built.
     */
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void onGetPlayerName(PlayerInfo entry, CallbackInfoReturnable<Component> cir) {
        Component originalText = cir.getReturnValue();
        if (originalText == null) return;

        String originalStr = originalText.getString();

        String foundUsername = null;
        RanksManager.PlayerComponent foundComponent = null;

        String profileName = entry.getProfile().name();
        // Profile names starting with "!" skip the direct lookup and go to the text scan below.
        if (profileName != null && !profileName.startsWith("!")) {
            RanksManager.PlayerComponent component = RanksManager.INSTANCE.getPlayerComponent(profileName);
            if (component != null) {
                foundUsername = profileName;
                foundComponent = component;
            }
        }

        if (foundComponent == null) {
            // The first name found in the displayed text that also has a component wins, so the
            // iteration order of getAllPlayerNames decides between several matches.
            for (String username : RanksManager.INSTANCE.getAllPlayerNames()) {
                int idx = TextUtils.findUsernameIndex(originalStr, username);
                if (idx >= 0) {
                    RanksManager.PlayerComponent component = RanksManager.INSTANCE.getPlayerComponent(username);
                    if (component != null) {
                        foundUsername = username;
                        foundComponent = component;
                        break;
                    }
                }
            }
        }

        // If neither lookup found a ranked player, the entry's display name is left as is.
        if (foundUsername == null || foundComponent == null) return;

        Component workingText;
        // Stripping depends only on the component type, as with name tags.
        boolean shouldStripRank = foundComponent.getType() != RanksManager.ComponentType.COLORED_NAME;
        ChatFormatting detectedColor = null;

        if (shouldStripRank) {
            TextUtils.StrippedRankResult result = TextUtils.stripHypixelRankAroundPlayer(originalText, foundUsername);
            workingText = result.getText();
            detectedColor = result.getDetectedColor();
        } else {
            workingText = originalText;
        }

        Component replacement;
        switch (foundComponent.getType()) {
            case RANK_PREFIX -> {
                MutableComponent prefixed = Component.empty();
                if (foundComponent.getRankPrefix() != null) {
                    prefixed.append(foundComponent.getRankPrefix());
                }
                Style usernameStyle = TextUtils.INSTANCE.getStyleAtPosition(
                        workingText, TextUtils.findUsernameIndex(workingText.getString(), foundUsername)
                );
                // A name with no color of its own takes the color found on the stripped rank.
                if (usernameStyle.getColor() == null && detectedColor != null) {
                    usernameStyle = usernameStyle.withColor(TextColor.fromLegacyFormat(detectedColor));
                }
                prefixed.append(Component.literal(foundUsername).withStyle(usernameStyle));
                replacement = prefixed;
            }
            case COLORED_NAME -> replacement = foundComponent.getColoredName();
            case RANK_AND_COLORED_NAME -> {
                MutableComponent full = Component.empty();
                if (foundComponent.getRankPrefix() != null) full.append(foundComponent.getRankPrefix());
                if (foundComponent.getColoredName() != null) full.append(foundComponent.getColoredName());
                replacement = full;
            }
            case FULL_GRADIENT -> replacement = foundComponent.getColoredName();
            default -> { return; }
        }

        // A null colored name for COLORED_NAME or FULL_GRADIENT leaves the original display name.
        if (replacement == null) return;

        // The replacement is spliced into the stripped text, so a removed server rank stays
        // removed.
        Component result = TextUtils.replaceUsername(workingText, foundUsername, replacement);
        cir.setReturnValue(result);
    }
}
