/*
 * After ItemStack.getTooltipLines returns, rewrites each tooltip line that mentions ranked
 * players, editing the returned list in place. Lines are scanned for all ranked names and each
 * name is applied in turn, in the reverse of the found order. Tooltip lines use tooltip-specific
 * rank detection and stripping, and the rank prefix is only added where the line already had a
 * rank before the name. When there is no such rank, FULL_GRADIENT shows only the name part of its
 * gradient.
 */
package fenvera.pun.mixin.client;

import fenvera.pun.ranks.RanksManager;
import fenvera.pun.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public class ItemStackTooltipMixin {

    /**
     * Not cancellable: the change is made by replacing entries of the returned list, which
     * requires that list to be mutable.
     */
    @Inject(method = "getTooltipLines", at = @At("RETURN"))
    private void pun$modifyTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag type, CallbackInfoReturnable<List<Component>> cir) {
        List<Component> lines = cir.getReturnValue();
        if (lines == null || lines.isEmpty()) return;

        // An index loop is used so each line can be replaced with set.
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            String lineStr = line.getString();

            List<RanksManager.FoundPlayer> foundPlayers = RanksManager.INSTANCE.findAllRankedPlayersInMessage(lineStr);
            if (foundPlayers.isEmpty()) continue;

            // The found list is copied before reversing so RanksManager's list is not reordered.
            List<RanksManager.FoundPlayer> reversed = new ArrayList<>(foundPlayers);
            Collections.reverse(reversed);

            Component result = line;
            for (RanksManager.FoundPlayer found : reversed) {
                result = applyRankToTooltipLine(result, found.getUsername());
            }

            // The line is only replaced when at least one ranked name was found.
            lines.set(i, result);
        }
    }

    private Component applyRankToTooltipLine(Component line, String username) {
        RanksManager.PlayerComponent component = RanksManager.INSTANCE.getPlayerComponent(username);
        if (component == null) return line;

        String rawStr = line.getString();
        int usernameIndex = TextUtils.findUsernameIndex(rawStr, username);
        if (usernameIndex < 0) return line;

        // This one check drives both stripping and whether any rank prefix is added.
        boolean hasHypixelRank = TextUtils.hasTooltipRankBefore(rawStr, username);

        boolean shouldStripRank = hasHypixelRank && component.getType() != RanksManager.ComponentType.COLORED_NAME;
        Component workingText;

        if (shouldStripRank) {
            // The color detected while stripping is not used in tooltips, unlike chat and name
            // tags.
            TextUtils.StrippedRankResult strippedResult = TextUtils.stripTooltipRankAroundPlayer(line, username);
            workingText = strippedResult.getText();
        } else {
            workingText = line;
        }

        Component replacement;
        switch (component.getType()) {
            case RANK_PREFIX -> {
                MutableComponent prefixed = Component.empty();
                // Without a rank on the line, RANK_PREFIX shows only the styled name.
                if (hasHypixelRank && component.getRankPrefix() != null) {
                    prefixed.append(component.getRankPrefix());
                }
                Style usernameStyle = TextUtils.INSTANCE.getStyleAtPosition(
                        workingText, TextUtils.findUsernameIndex(workingText.getString(), username)
                );
                prefixed.append(Component.literal(username).withStyle(usernameStyle));
                replacement = prefixed;
            }
            case COLORED_NAME -> {
                replacement = component.getColoredName();
            }
            case RANK_AND_COLORED_NAME -> {
                MutableComponent full = Component.empty();
                if (hasHypixelRank && component.getRankPrefix() != null) {
                    full.append(component.getRankPrefix());
                }
                if (component.getColoredName() != null) {
                    full.append(component.getColoredName());
                }
                replacement = full;
            }
            case FULL_GRADIENT -> {
                Component gradient = component.getColoredName();
                // A FULL_GRADIENT component with no gradient leaves the line unchanged.
                if (gradient == null) return line;
                // если ranks show — показываем с рангом, иначе только ник
                if (hasHypixelRank) {
                    // показываем полный gradient (с рангом)
                    replacement = gradient;
                } else {
                    // показываем только username-часть из gradient
                    String grad = gradient.getString();
                    // With the name found after the start, only the gradient from the name onward
                    // is kept; for example, in "[VIP] Steve" the name is at 6, so "Steve" is kept.
                    int idx = TextUtils.findUsernameIndex(grad, username);
                    // An index of 0 or -1 keeps the whole gradient: either nothing precedes the
                    // name or the name is not in it.
                    if (idx > 0) {
                        replacement = TextUtils.INSTANCE.extractRange(gradient, idx, grad.length());
                    } else {
                        replacement = gradient;
                    }
                }
            }
            default -> { return line; }
        }

        // A null colored name from the COLORED_NAME branch lands here and keeps the line as is.
        if (replacement == null) return line;

        // The replacement is spliced into the stripped text, so a removed tooltip rank stays
        // removed.
        return TextUtils.replaceUsername(workingText, username, replacement);
    }
}
