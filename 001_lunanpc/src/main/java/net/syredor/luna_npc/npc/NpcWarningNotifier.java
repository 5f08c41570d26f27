package net.syredor.luna_npc.npc;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.syredor.luna_npc.LunaNpcChat;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcWarning;
import net.syredor.luna_npc.permission.PermissionService;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tells online admins about warnings an NPC just gained.
 */
public final class NpcWarningNotifier {

    private NpcWarningNotifier() {
    }

    /** The ids of every warning {@code npc} currently has, as a set to diff against later. */
    public static Set<NpcWarning.Id> idsOf(NpcDefinition npc) {
        // An EnumSet, so several warnings sharing one id count once.
        Set<NpcWarning.Id> ids = EnumSet.noneOf(NpcWarning.Id.class);
        npc.warnings().forEach(warning -> ids.add(warning.id()));
        return ids;
    }

    /**
     * Warns online admins about every warning on {@code npc} that is not in {@code before}.
     * Notes are not reported.
     */
    public static void notifyNew(MinecraftServer server, NpcDefinition npc, Set<NpcWarning.Id> before) {
        // Only ids new since before are reported. A warning whose id was already present is not
        // reported again, even if its message changed.
        List<NpcWarning> fresh = npc.warnings().stream()
                .filter(warning -> warning.severity() != NpcWarning.Severity.NOTE && !before.contains(warning.id()))
                .toList();
        // Returns before scanning players when there is nothing to report.
        if (fresh.isEmpty()) {
            return;
        }
        // Each admin receives one line per new warning; players without admin get nothing.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!PermissionService.isAdmin(server, player)) {
                continue;
            }
            for (NpcWarning warning : fresh) {
                LunaNpcChat.send(player, Component.literal("⚠ ").withStyle(ChatFormatting.RED)
                        .append(LunaNpcChat.highlight(npc.name()))
                        .append(Component.literal(" (LID " + npc.lunaId() + "): " + warning.message())
                                .withStyle(ChatFormatting.RED)));
            }
        }
    }
}
