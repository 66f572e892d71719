// Stand-in for the Mod Menu API: the modmenu entrypoint type.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /**
     * This is abstract here; in Mod Menu it is a default method.
     */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
