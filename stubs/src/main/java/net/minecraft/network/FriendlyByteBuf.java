// Stand-in for the host's FriendlyByteBuf: written from luna_npc's calls, not the real class.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

/** A netty ByteBuf that forwards to the wrapped one. */
public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
