// Stand-in for the host's CommandSource: written from luna_npc's calls, not the real interface.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's feedback goes (a player's chat, the server console). */
public interface CommandSource {
    void sendSystemMessage(Component message);
}
