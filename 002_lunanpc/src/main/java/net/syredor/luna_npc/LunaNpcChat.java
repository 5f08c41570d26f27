/*
 * Formats chat sent to players: send puts a bold, coloured "[LunaNPC] " tag in front of the body,
 * and highlight turns any value into coloured text to embed in a body.
 */
package net.syredor.luna_npc;

import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

public final class LunaNpcChat {
	private static final int PREFIX_COLOR = 0xB57EDC;
	private static final int HIGHLIGHT_COLOR = 0xFFA23A;

	private LunaNpcChat() {
	}

	public static void send(ServerPlayer player, Component body) {
		player.sendSystemMessage(prefixed(body));
	}

	public static MutableComponent prefixed(Component body) {
		// The prefix and the body are siblings under an empty root, so the prefix's colour and
		// bold do not carry over to the body.
		return Component.empty()
			.append(Component.literal("[LunaNPC] ")
				.withStyle((UnaryOperator<Style>) style -> style.withColor(PREFIX_COLOR).withBold(true)))
			.append(body);
	}

	public static Component highlight(Object value) {
		// String.valueOf turns null into the text "null" instead of throwing.
		return Component.literal(String.valueOf(value))
			.withStyle((UnaryOperator<Style>) style -> style.withColor(HIGHLIGHT_COLOR));
	}
}
