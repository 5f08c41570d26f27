package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.AABB;

/**
 * The 3D volume a zone covers, in world block coordinates.
 *
 * <p>Each shape carries its own geometry, codec, stream codec, and containment logic.
 */
public sealed interface ZoneShape permits ZoneShape.Box, ZoneShape.Cylinder, ZoneShape.Sphere, ZoneShape.Polygon {
    /** Maximum number of anchors of a polygon zone. */
    int MAX_ANCHORS = 250;

    /**
     * Saved shapes carry the Type's serialized name ("box", "cylinder", ...) as the dispatch key,
     * so those strings must stay stable.
     */
    Codec<ZoneShape> CODEC = Type.CODEC.dispatch(ZoneShape::type, Type::mapCodec);

    /** Writes the type ordinal as a byte, followed by the shape's own stream codec. */
    StreamCodec<ByteBuf, ZoneShape> STREAM_CODEC = StreamCodec.of(
            (buffer, shape) -> {
                // The decoder indexes Type.values() with this byte, so constant order is part of
                // the wire format. An unknown byte throws.
                buffer.writeByte(shape.type().ordinal());
                // This switch, the decoder switch and mapCodec must all list the same variants.
                // Adding a shape means updating all three.
                switch (shape) {
                    case Box box -> Box.STREAM_CODEC.encode(buffer, box);
                    case Cylinder cylinder -> Cylinder.STREAM_CODEC.encode(buffer, cylinder);
                    case Sphere sphere -> Sphere.STREAM_CODEC.encode(buffer, sphere);
                    case Polygon polygon -> Polygon.STREAM_CODEC.encode(buffer, polygon);
                }
            },
            buffer -> switch (Type.values()[buffer.readByte()]) {
                case BOX -> Box.STREAM_CODEC.decode(buffer);
                case CYLINDER -> Cylinder.STREAM_CODEC.decode(buffer);
                case SPHERE -> Sphere.STREAM_CODEC.decode(buffer);
                case POLYGON -> Polygon.STREAM_CODEC.decode(buffer);
            }
    );

    Type type();

    /**
     * Whether {@code pos} falls inside the volume.
     *
     * @param ignoreHeight whether to skip the height check and only test the horizontal footprint
     */
    boolean contains(BlockPos pos, boolean ignoreHeight);

    /** Lowest occupied block Y. */
    int minY();

    /** Highest occupied block Y. */
    int maxY();

    /** World-space bounds covering the whole volume. */
    AABB bounds();

    /** An axis-aligned box between two corners. */
    static ZoneShape box(int x1, int y1, int z1, int x2, int y2, int z2) {
        return new Box(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2));
    }

    /** A vertical-axis cylinder: a circle at the center's x,z, extruded from {@code bottomY} to {@code topY}. */
    static ZoneShape cylinder(int centerX, int centerZ, int radius, int bottomY, int topY) {
        return new Cylinder(new BlockPos(centerX, bottomY, centerZ), radius, bottomY, topY);
    }

    /** A sphere of the given radius around the center, full 3D. */
    static ZoneShape sphere(int centerX, int centerY, int centerZ, int radius) {
        return new Sphere(new BlockPos(centerX, centerY, centerZ), radius);
    }

    /** A polygon zone: a horizontal footprint of the {@code anchors}' {@code (x, z)}, extruded from the lowest to the highest anchor Y. */
    static ZoneShape polygon(List<BlockPos> anchors) {
        return new Polygon(List.copyOf(anchors));
    }

    /** The shape kinds {@link ZoneShape} can take, one per variant. */
    enum Type implements StringRepresentable {
        BOX("box"),
        CYLINDER("cylinder"),
        SPHERE("sphere"),
        POLYGON("polygon");

        static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);

        private final String id;

        Type(String id) {
            this.id = id;
        }

        MapCodec<? extends ZoneShape> mapCodec() {
            return switch (this) {
                case BOX -> Box.MAP_CODEC;
                case CYLINDER -> Cylinder.MAP_CODEC;
                case SPHERE -> Sphere.MAP_CODEC;
                case POLYGON -> Polygon.MAP_CODEC;
            };
        }

        @Override
        public String getSerializedName() {
            return id;
        }
    }

    /** An axis-aligned box spanned by two opposite corners (in any order); fully inclusive. */
    record Box(BlockPos corner1, BlockPos corner2) implements ZoneShape {
        static final MapCodec<Box> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BlockPos.CODEC.fieldOf("corner1").forGetter(Box::corner1),
                BlockPos.CODEC.fieldOf("corner2").forGetter(Box::corner2)
        ).apply(i, Box::new));
        static final StreamCodec<ByteBuf, Box> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Box::corner1, BlockPos.STREAM_CODEC, Box::corner2, Box::new
        );

        @Override
        public Type type() {
            return Type.BOX;
        }

        @Override
        public int minY() {
            return Math.min(corner1.getY(), corner2.getY());
        }

        @Override
        public int maxY() {
            return Math.max(corner1.getY(), corner2.getY());
        }

        @Override
        public boolean contains(BlockPos pos, boolean ignoreHeight) {
            // min/max lets the corners come in any order. Both ends are inclusive on every axis.
            return pos.getX() >= Math.min(corner1.getX(), corner2.getX())
                    && pos.getX() <= Math.max(corner1.getX(), corner2.getX())
                    && pos.getZ() >= Math.min(corner1.getZ(), corner2.getZ())
                    && pos.getZ() <= Math.max(corner1.getZ(), corner2.getZ())
                    && (ignoreHeight || (pos.getY() >= minY() && pos.getY() <= maxY()));
        }

        @Override
        public AABB bounds() {
            // Max edges get +1 because a block at coordinate n fills n to n+1. Corners at x 2 and
            // 5 give an AABB from 2 to 6, covering 4 blocks.
            return new AABB(
                    Math.min(corner1.getX(), corner2.getX()), minY(), Math.min(corner1.getZ(), corner2.getZ()),
                    Math.max(corner1.getX(), corner2.getX()) + 1, maxY() + 1, Math.max(corner1.getZ(), corner2.getZ()) + 1
            );
        }
    }

    /** A vertical-axis cylinder (a circle on the x,z plane at {@code center}'s coordinates, extruded from {@code bottomY} to {@code topY}); fully
     * inclusive. */
    record Cylinder(BlockPos center, int radius, int bottomY, int topY) implements ZoneShape {
        static final MapCodec<Cylinder> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BlockPos.CODEC.fieldOf("center").forGetter(Cylinder::center),
                Codec.INT.fieldOf("radius").forGetter(Cylinder::radius),
                Codec.INT.fieldOf("bottom_y").forGetter(Cylinder::bottomY),
                Codec.INT.fieldOf("top_y").forGetter(Cylinder::topY)
        ).apply(i, Cylinder::new));
        static final StreamCodec<ByteBuf, Cylinder> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Cylinder::center,
                ByteBufCodecs.VAR_INT, Cylinder::radius,
                ByteBufCodecs.VAR_INT, Cylinder::bottomY,
                ByteBufCodecs.VAR_INT, Cylinder::topY,
                Cylinder::new
        );

        @Override
        public Type type() {
            return Type.CYLINDER;
        }

        @Override
        public int minY() {
            return Math.min(bottomY, topY);
        }

        @Override
        public int maxY() {
            return Math.max(bottomY, topY);
        }

        @Override
        public boolean contains(BlockPos pos, boolean ignoreHeight) {
            // The +0.5 offsets cancel, so dx and dz are whole-block differences measured between
            // block centers.
            double dx = pos.getX() + 0.5 - (center.getX() + 0.5);
            double dz = pos.getZ() + 0.5 - (center.getZ() + 0.5);
            // The radius is squared in double so large radii can't overflow int. With radius 2,
            // offset (2,0) is inside (4 ≤ 4) but (2,1) is outside (5 > 4).
            if (dx * dx + dz * dz > (double) radius * radius) return false;
            return ignoreHeight || (pos.getY() >= minY() && pos.getY() <= maxY());
        }

        @Override
        public AABB bounds() {
            // Extends by radius each way, plus 1 on the far side to include the block at center +
            // radius.
            return new AABB(
                    center.getX() - radius, minY(), center.getZ() - radius,
                    center.getX() + radius + 1, maxY() + 1, center.getZ() + radius + 1
            );
        }
    }

    /** A full 3D sphere around {@code center}; fully inclusive. */
    record Sphere(BlockPos center, int radius) implements ZoneShape {
        static final MapCodec<Sphere> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BlockPos.CODEC.fieldOf("center").forGetter(Sphere::center),
                Codec.INT.fieldOf("radius").forGetter(Sphere::radius)
        ).apply(i, Sphere::new));
        static final StreamCodec<ByteBuf, Sphere> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Sphere::center, ByteBufCodecs.VAR_INT, Sphere::radius, Sphere::new
        );

        @Override
        public Type type() {
            return Type.SPHERE;
        }

        @Override
        public int minY() {
            // The vertical extent is measured from the center block, matching the inclusive
            // distance test in contains.
            return center.getY() - radius;
        }

        @Override
        public int maxY() {
            return center.getY() + radius;
        }

        @Override
        public boolean contains(BlockPos pos, boolean ignoreHeight) {
            double dx = pos.getX() + 0.5 - (center.getX() + 0.5);
            double dz = pos.getZ() + 0.5 - (center.getZ() + 0.5);
            // Without height, only the horizontal disc of the same radius is checked, so every Y
            // within that disc counts.
            if (ignoreHeight) return dx * dx + dz * dz <= (double) radius * radius;
            double dy = pos.getY() + 0.5 - (center.getY() + 0.5);
            return dx * dx + dy * dy + dz * dz <= (double) radius * radius;
        }

        @Override
        public AABB bounds() {
            return new AABB(
                    center.getX() - radius, minY(), center.getZ() - radius,
                    center.getX() + radius + 1, maxY() + 1, center.getZ() + radius + 1
            );
        }
    }

    /** A vertical polygon zone: a horizontal footprint of the {@code anchors}' {@code (x, z)}, extruded from {@link #minY()} to {@link #maxY()}
     * (the lowest and highest anchor Y); fully inclusive. The list is defensively copied immutably. */
    record Polygon(List<BlockPos> anchors) implements ZoneShape {
        public Polygon {
            // Also applied to decoded and directly constructed records, so anchors can't change
            // after construction. List.copyOf rejects a null list or null elements.
            anchors = List.copyOf(anchors);
        }

        static final MapCodec<Polygon> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BlockPos.CODEC.listOf().fieldOf("anchors").forGetter(Polygon::anchors)
        ).apply(i, Polygon::new));
        static final StreamCodec<ByteBuf, Polygon> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ANCHORS)), Polygon::anchors, Polygon::new
        );

        @Override
        public Type type() {
            return Type.POLYGON;
        }

        @Override
        public int minY() {
            // An empty polygon reports 0 for minY and maxY.
            return anchors.stream().mapToInt(Vec3i::getY).min().orElse(0);
        }

        @Override
        public int maxY() {
            return anchors.stream().mapToInt(Vec3i::getY).max().orElse(0);
        }

        @Override
        public boolean contains(BlockPos pos, boolean ignoreHeight) {
            // Fewer than three anchors enclose no area, so nothing is ever contained.
            if (anchors.size() < 3 || !footprintContains(pos.getX() + 0.5, pos.getZ() + 0.5)) return false;
            return ignoreHeight || (pos.getY() >= minY() && pos.getY() <= maxY());
        }

        /** Ray-casting point-in-polygon over the {@code (x, z)} anchor vertices, edge ({@code j} to {@code i}). */
        private boolean footprintContains(double x, double z) {
            boolean inside = false;
            int count = anchors.size();

            // j trails i, starting at the last anchor, so the closing edge from the last anchor
            // back to the first is tested too.
            for (int i = 0, j = count - 1; i < count; j = i++) {
                double xi = anchors.get(i).getX() + 0.5, zi = anchors.get(i).getZ() + 0.5;
                double xj = anchors.get(j).getX() + 0.5, zj = anchors.get(j).getZ() + 0.5;
                // Flips on each edge crossing the horizontal line at z, to the right of the point.
                // The strict > counts a vertex lying exactly on that line for only one of its two
                // edges. The division runs only after zi and zj are known to differ, so it never
                // divides by zero. A point exactly on an edge may land on either side.
                if ((zi > z) != (zj > z) && x < (xj - xi) * (z - zi) / (zj - zi) + xi) inside = !inside;
            }
            return inside;
        }

        @Override
        public AABB bounds() {
            // Bounds come from the anchors' extremes, with +1 on the max edges as for Box. An
            // empty list yields a one-block box at the origin.
            int minX = anchors.stream().mapToInt(Vec3i::getX).min().orElse(0);
            int maxX = anchors.stream().mapToInt(Vec3i::getX).max().orElse(0);
            int minZ = anchors.stream().mapToInt(Vec3i::getZ).min().orElse(0);
            int maxZ = anchors.stream().mapToInt(Vec3i::getZ).max().orElse(0);
            return new AABB(minX, minY(), minZ, maxX + 1, maxY() + 1, maxZ + 1);
        }
    }
}
