// Stand-in for the Minecraft client: the game's online services.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record Services(MinecraftSessionService sessionService) {}
