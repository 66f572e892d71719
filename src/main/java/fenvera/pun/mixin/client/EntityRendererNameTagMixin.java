/*
 * After EntityRenderer.getNameTag returns, replaces the name inside a client player's name tag
 * with that player's rank component from RanksManager. Every component type except COLORED_NAME
 * strips the server rank first. The replacement is then built by type and swapped in with
 * replaceUsername, and the result becomes the new return value.
 */
package fenvera.pun.mixin.client;

import fenvera.pun.ranks.RanksManager;
import fenvera.pun.utils.TextUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class EntityRendererNameTagMixin<T extends Entity> {

    /**
     * Injecting at RETURN with cancellable lets setReturnValue replace the tag the method built;
     * require = 1 makes the mixin fail to apply if no match for getNameTag is found.
     */
    @Inject(method = "getNameTag", at = @At("RETURN"), cancellable = true, require = 1)
    private void pun$modifyNameTag(T entity, CallbackInfoReturnable<Component> cir) {
        // Only client-side player entities are rewritten; every other entity keeps its tag.
        if (!(entity instanceof AbstractClientPlayer player)) return;

        String username = player.getGameProfile().name();
        if (username == null || username.isEmpty()) return;

        // Name tags always use the player component; unlike chat there is no mention variant.
        RanksManager.PlayerComponent component = RanksManager.INSTANCE.getPlayerComponent(username);
        if (component == null) return;

        Component originalText = cir.getReturnValue();
        if (originalText == null) return;

        // Strip Hypixel rank if needed (for non-COLORED_NAME types)
        boolean shouldStripRank = component.getType() != RanksManager.ComponentType.COLORED_NAME;
        // Stripping depends only on the component type here, with no check of the surrounding text
        // as chat does.
        Component workingText;
        ChatFormatting detectedColor = null;

        if (shouldStripRank) {
            TextUtils.StrippedRankResult result = TextUtils.stripHypixelRankAroundPlayer(originalText, username);
            workingText = result.getText();
            detectedColor = result.getDetectedColor();
        } else {
            workingText = originalText;
        }

        Component replacement;
        switch (component.getType()) {
            case RANK_PREFIX -> {
                MutableComponent prefixed = Component.empty();
                if (component.getRankPrefix() != null) {
                    prefixed.append(component.getRankPrefix());
                }
                Style usernameStyle = TextUtils.INSTANCE.getStyleAtPosition(
                        workingText, TextUtils.findUsernameIndex(workingText.getString(), username)
                );
                // A name with no color of its own takes the color found on the stripped rank.
                if (usernameStyle.getColor() == null && detectedColor != null) {
                    usernameStyle = usernameStyle.withColor(TextColor.fromLegacyFormat(detectedColor));
                }
                prefixed.append(Component.literal(username).withStyle(usernameStyle));
                replacement = prefixed;
            }
            // A null colored name is caught below and leaves the tag unchanged.
            case COLORED_NAME -> replacement = component.getColoredName();
            case RANK_AND_COLORED_NAME -> {
                MutableComponent full = Component.empty();
                if (component.getRankPrefix() != null) full.append(component.getRankPrefix());
                if (component.getColoredName() != null) full.append(component.getColoredName());
                replacement = full;
            }
            case FULL_GRADIENT -> replacement = component.getColoredName();
            default -> { return; }
        }

        // Any branch that yields null keeps the original tag rather than removing the name.
        if (replacement == null) return;

        // The replacement goes into the stripped text, not the original, so a removed server rank
        // stays removed.
        Component result = TextUtils.replaceUsername(workingText, username, replacement);
        cir.setReturnValue(result);
    }
}
