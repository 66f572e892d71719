/*
 * Rewrites each chat message before the chat component stores it, swapping ranked player names for
 * the rank and name components held by RanksManager. modifyMessage normalizes formatting codes,
 * finds every ranked name in the plain text and passes the message through applyRankToPlayer once
 * per name. Each pass rebuilds the message as the text before the name, the replacement, and the
 * text after it. The message's context picks between a player component and a mention component.
 * applyOriginalEvents and applyEventsRecursive merge the original name's style, including click,
 * insertion and hover, onto the replacement.
 */
package fenvera.pun.mixin.client;

import fenvera.pun.ranks.RanksManager;
import fenvera.pun.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ChatComponent.class)
public class ChatHudMixin {

    /**
     * ModifyVariable at HEAD with argsOnly swaps the Component argument of addMessage before the
     * method body runs, so the value returned here is what the chat actually adds.
     */
    @ModifyVariable(method = "addMessage", at = @At("HEAD"), argsOnly = true)
    private Component modifyMessage(Component message) {
        // A null message is passed back as is, with no normalizing and no lookups.
        if (message == null) return message;

        Component normalized = TextUtils.normalizeFormattingCodes(message);
        String messageStr = normalized.getString();

        List<RanksManager.FoundPlayer> foundPlayers = RanksManager.INSTANCE.findAllRankedPlayersInMessage(messageStr);

        // Even with no ranked names, the normalized form is returned, so every non-null message
        // reaches chat with its formatting codes normalized.
        if (foundPlayers.isEmpty()) return normalized;

        // The found list is copied before reversing so the list RanksManager returned is not
        // reordered. Each pass searches the rebuilt text again for its own name, so no offset from
        // the search is reused.
        List<RanksManager.FoundPlayer> reversed = new ArrayList<>(foundPlayers);
        Collections.reverse(reversed);

        Component result = normalized;

        for (RanksManager.FoundPlayer found : reversed) {
            // Each pass works on the previous pass's output; a name that can no longer be found
            // leaves the text as it was.
            result = applyRankToPlayer(result, found.getUsername());
        }

        return result;
    }

    /**
     * Finds the first match of the name, picks a component by context, optionally strips the
     * server rank, then splices the replacement between the untouched text before and after the
     * name.
     */
    private Component applyRankToPlayer(Component message, String username) {
        String rawStr = message.getString();
        int rawIndex = TextUtils.findUsernameIndex(rawStr, username);

        if (rawIndex < 0) return message;

        boolean hasHypixelRank = TextUtils.hasHypixelRankBefore(rawStr, username);
        boolean isSender = TextUtils.isSenderInMessage(rawStr, username);
        boolean isPartyList = TextUtils.isCommaIgnored(rawStr);
        // Any one of the three checks makes this a rank context, which selects the full player
        // component; otherwise the name is treated as a mention and gets the mention component.
        boolean isRankContext = hasHypixelRank || isSender || isPartyList;

        RanksManager.PlayerComponent component = isRankContext
                ? RanksManager.INSTANCE.getPlayerComponent(username)
                : RanksManager.INSTANCE.getMentionComponent(username);

        // A name with no component of the chosen kind leaves the message unchanged.
        if (component == null) return message;

        Component workingText;

        // COLORED_NAME only recolors the name, so the server's rank text is kept; the other types
        // bring their own prefix and need the server rank removed to avoid showing two ranks.
        boolean shouldStripRank = isRankContext && component.getType() != RanksManager.ComponentType.COLORED_NAME;

        ChatFormatting detectedColor = null;

        if (shouldStripRank) {
            TextUtils.StrippedRankResult result = TextUtils.stripHypixelRankAroundPlayer(message, username);
            workingText = result.getText();
            // The color the stripped rank carried is kept so a RANK_PREFIX name without its own
            // color can still be colored.
            detectedColor = result.getDetectedColor();
        } else {
            workingText = message;
        }

        String workingStr = workingText.getString();

        // The name is searched again because stripping can remove text before it and shift its
        // position.
        int usernameIndex = TextUtils.findUsernameIndex(workingStr, username);

        // If the name vanished during stripping, the original message is returned and the stripped
        // text is discarded.
        if (usernameIndex < 0) return message;

        int usernameEndIndex = usernameIndex + username.length();

        // The style at the name's first character is the source of the click, insertion and hover
        // that every replacement part inherits.
        Style originalStyle = TextUtils.INSTANCE.getStyleAtPosition(
                workingText,
                usernameIndex
        );

        MutableComponent result = Component.empty();

        switch (component.getType()) {
            case RANK_PREFIX -> {
                result.append(TextUtils.INSTANCE.extractRange(workingText, 0, usernameIndex));

                result.append(applyOriginalEvents(
                        component.getRankPrefix(),
                        originalStyle
                ));

                // The name keeps its own style, falling back to the color detected during
                // stripping only when that style has no color.
                Style usernameStyle = TextUtils.INSTANCE.getStyleAtPosition(workingText, usernameIndex);
                if (usernameStyle.getColor() == null && detectedColor != null) {
                    usernameStyle = usernameStyle.withColor(TextColor.fromLegacyFormat(detectedColor));
                }
                Style mergedUsernameStyle = TextUtils.INSTANCE.mergeStylePreservingEvents(usernameStyle, originalStyle, null);
                result.append(Component.literal(username).withStyle(mergedUsernameStyle));

                result.append(TextUtils.INSTANCE.extractRange(workingText, usernameEndIndex, workingStr.length()));
            }

            case COLORED_NAME -> {
                result.append(TextUtils.INSTANCE.extractRange(workingText, 0, usernameIndex));

                result.append(applyOriginalEvents(
                        component.getColoredName(),
                        originalStyle
                ));

                result.append(TextUtils.INSTANCE.extractRange(workingText, usernameEndIndex, workingStr.length()));
            }

            // Either part may be null; a null part is skipped, so a component with neither part
            // just removes the name.
            case RANK_AND_COLORED_NAME -> {
                result.append(TextUtils.INSTANCE.extractRange(workingText, 0, usernameIndex));

                if (component.getRankPrefix() != null) {
                    result.append(applyOriginalEvents(
                            component.getRankPrefix(),
                            originalStyle
                    ));
                }

                if (component.getColoredName() != null) {
                    result.append(applyOriginalEvents(
                            component.getColoredName(),
                            originalStyle
                    ));
                }

                result.append(TextUtils.INSTANCE.extractRange(workingText, usernameEndIndex, workingStr.length()));
            }

            case FULL_GRADIENT -> {
                result.append(TextUtils.INSTANCE.extractRange(workingText, 0, usernameIndex));

                result.append(applyOriginalEvents(
                        component.getColoredName(),
                        originalStyle
                ));

                result.append(TextUtils.INSTANCE.extractRange(workingText, usernameEndIndex, workingStr.length()));
            }

            // Any other component type leaves the message untouched.
            default -> {
                return message;
            }
        }

        return result;
    }

    /**
     * Returns an empty component for null input, the input itself when the original style has no
     * click, insertion or hover, or a styled version otherwise.
     */
    private Component applyOriginalEvents(Component newText, Style originalStyle) {
        if (newText == null) return Component.empty();

        // The replacement's own hover is captured first and passed to every merge, so each node
        // gets the same hover argument.
        HoverEvent myHover = newText.getStyle().getHoverEvent();

        if (originalStyle.getClickEvent() == null &&
                originalStyle.getInsertion() == null &&
                originalStyle.getHoverEvent() == null) {
            return newText;
        }


        // A component with no siblings is restyled directly; the cast requires newText to be a
        // MutableComponent and changes that object's style.
        if (newText.getSiblings().isEmpty()) {
            Style merged = TextUtils.INSTANCE.mergeStylePreservingEvents(
                    newText.getStyle(),
                    originalStyle,
                    myHover
            );
            return ((MutableComponent) newText).withStyle(merged);
        } else {
            // Components with children are rebuilt as copies under an empty parent so every child
            // gets the merged style too.
            MutableComponent result = Component.empty();
            result.append(applyEventsRecursive(newText, originalStyle, myHover));
            return result;
        }
    }

    /**
     * Copies the node, merges its style with the original, then replaces its children with
     * recursively processed copies; clearing first keeps the copied children from appearing twice.
     */
    private Component applyEventsRecursive(Component text, Style originalStyle, HoverEvent myHover) {
        Style merged = TextUtils.INSTANCE.mergeStylePreservingEvents(
                text.getStyle(), originalStyle, myHover
        );
        MutableComponent result = text.copy().withStyle(merged);
        result.getSiblings().clear();

        for (Component sibling : text.getSiblings()) {
            result.append(applyEventsRecursive(sibling, originalStyle, myHover));
        }
        return result;
    }
}
