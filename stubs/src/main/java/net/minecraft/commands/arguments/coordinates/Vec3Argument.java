// Stand-in for the host's Vec3Argument: written from luna_npc's calls, not the real class.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** Three coordinates "x y z"; each is a number, "~" or "~number" (relative to the source). */
public final class Vec3Argument implements ArgumentType<Coordinates> {
    private Vec3Argument() {
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        // Unlike Minecraft, this stub reads no "^" local coordinates and does not add 0.5 to
        // whole-number x and z, as vec3() does in Minecraft.
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            if (!reader.canRead()) {
                throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
            }
            if (reader.peek() == '~') {
                reader.skip();
                relative[i] = true;
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            } else {
                values[i] = reader.readDouble();
            }
        }
        return source -> {
            Vec3 base = source.getPosition();
            return new Vec3(relative[0] ? base.x + values[0] : values[0],
                    relative[1] ? base.y + values[1] : values[1],
                    relative[2] ? base.z + values[2] : values[2]);
        };
    }
}
