/*
 * Reads user model files into CustomModel records: parseBbmodel reads Blockbench projects,
 * parseGeo reads Bedrock geometry, parseGeoAnimations reads a separate Bedrock animation file, and
 * rejectedFormatVersion screens geometry in the old layout. Both geometry readers first build a
 * mutable Node tree, then toBones turns it into immutable Bone lists and caps the depth. The cube,
 * keyframe and group readers share small helpers (vec, values, value and the *Or readers), which
 * turn absent or JSON-null fields into fallbacks. parseGeo returns an empty animation map and no
 * texture, so Bedrock animations come only from parseGeoAnimations, as their own map.
 */
package net.syredor.luna_npc.client.render.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.syredor.luna_npc.client.render.model.CustomModel.Animation;
import net.syredor.luna_npc.client.render.model.CustomModel.Bone;
import net.syredor.luna_npc.client.render.model.CustomModel.BoneTrack;
import net.syredor.luna_npc.client.render.model.CustomModel.Cube;
import net.syredor.luna_npc.client.render.model.CustomModel.Interpolation;
import net.syredor.luna_npc.client.render.model.CustomModel.Keyframe;
import net.syredor.luna_npc.client.render.model.CustomModel.LoopMode;
import net.syredor.luna_npc.client.render.model.CustomModel.Vec3;

/**
 * Reads the model files users bring: Blockbench projects (.bbmodel) and Bedrock geometry
 * (.geo.json) with its separate animation file (.animation.json). Malformed files throw a
 * RuntimeException, which the store reports as an invalid model.
 *
 * <p>Blockbench keeps geometry in its own scene space, which is Bedrock space mirrored on x, so
 * bbmodel positions get their x negated and rotations their x and y. Its keyframe values are
 * already in Bedrock terms.
 */
public final class CustomModelParsers {
    /** Geometry files older than this use the retired "geometry.name" layout. */
    private static final int[] MIN_GEO_VERSION = {1, 12, 0};
    /** Bones nest at most this deep; deeper files are refused rather than overflowing the stack. */
    private static final int MAX_DEPTH = 256;
    /** Name of the bone that holds cubes placed outside any group in a bbmodel. */
    private static final String LOOSE_CUBES_BONE = "bb_main";

    /**
     * Every member is static, so nothing creates an instance.
     */
    private CustomModelParsers() {
    }

    /** True for a geometry file in a format older than 1.12.0, which is not supported. */
    public static boolean rejectedFormatVersion(JsonObject json) {
        JsonElement version = json.get("format_version");
        if (version == null || !version.isJsonPrimitive()) {
            // Without a version, only the old layout with "geometry.<name>" keys is refused.
            return !json.has("minecraft:geometry")
                    && json.keySet().stream().anyMatch(key -> key.startsWith("geometry."));
        }
        // Missing components count as 0, and leadingInt keeps only leading digits, so "1.12" reads
        // as 1.12.0 and "1.12.0-beta" as 1.12.0.
        String[] parts = version.getAsString().trim().split("\\.");
        for (int i = 0; i < MIN_GEO_VERSION.length; i++) {
            int part = i < parts.length ? leadingInt(parts[i]) : 0;
            // The first component that differs decides. "1.8.0" stops at 8 against 12 and is
            // refused; "1.16.0" stops at 16 and passes; "2.0.0" stops at 2 against 1 and passes.
            if (part != MIN_GEO_VERSION[i]) return part < MIN_GEO_VERSION[i];
        }
        // Equal in every component means exactly 1.12.0, which is accepted.
        return false;
    }

    /** A Bedrock geometry file; the first geometry in it is used. It carries no animations. */
    public static CustomModel parseGeo(JsonObject json) {
        JsonArray geometries = json.getAsJsonArray("minecraft:geometry");
        if (geometries == null || geometries.isEmpty()) {
            throw new IllegalArgumentException("No minecraft:geometry in the file");
        }
        JsonObject geometry = geometries.get(0).getAsJsonObject();
        JsonObject description = geometry.getAsJsonObject("description");
        // 64 is the fallback when the description or the field is missing.
        int textureWidth = description == null ? 64 : intOr(description, "texture_width", 64);
        int textureHeight = description == null ? 64 : intOr(description, "texture_height", 64);

        // Bones name their parent, which may come later in the list, so the tree is linked in a
        // second pass. A bone whose parent is missing becomes a root.
        Map<String, Node> byName = new HashMap<>();
        List<Node> nodes = new ArrayList<>();
        List<String> parents = new ArrayList<>();
        JsonArray bones = geometry.getAsJsonArray("bones");
        if (bones != null) {
            for (JsonElement element : bones) {
                JsonObject bone = element.getAsJsonObject();
                // The bone's mirror and inflate only serve as fallbacks; a cube's own fields
                // override them in geoCube.
                boolean mirror = boolOr(bone, "mirror", false);
                float inflate = floatOr(bone, "inflate", 0f);
                // The index is taken before the node is added, so the third unnamed bone becomes
                // "bone2".
                Node node = new Node(stringOr(bone, "name", "bone" + nodes.size()),
                        vec(bone, "pivot"), vec(bone, "rotation"));
                JsonArray cubes = bone.getAsJsonArray("cubes");
                if (cubes != null) {
                    for (JsonElement cube : cubes) {
                        node.cubes.add(geoCube(cube.getAsJsonObject(), mirror, inflate));
                    }
                }
                // Where names repeat, the first bone keeps the name, so a child naming a repeated
                // parent attaches to that first bone.
                byName.putIfAbsent(node.name, node);
                nodes.add(node);
                // parents stays index-aligned with nodes, which the linking loop below relies on.
                parents.add(stringOr(bone, "parent", null));
            }
        }
        List<Node> roots = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            Node parent = parents.get(i) == null ? null : byName.get(parents.get(i));
            // A bone naming itself as parent becomes a root rather than its own child.
            if (parent == null || parent == nodes.get(i)) {
                roots.add(nodes.get(i));
            } else {
                parent.children.add(nodes.get(i));
            }
        }
        // Depth 0 starts the MAX_DEPTH count at the roots.
        return new CustomModel(textureWidth, textureHeight, toBones(roots, 0), Map.of(), null);
    }

    /** The animations of a Bedrock animation file, by name; empty when it has none. */
    public static Map<String, Animation> parseGeoAnimations(JsonObject json) {
        // A LinkedHashMap keeps the animations in file order.
        Map<String, Animation> result = new LinkedHashMap<>();
        JsonObject animations = json.getAsJsonObject("animations");
        if (animations == null) return result;
        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            JsonObject animation = entry.getValue().getAsJsonObject();
            JsonElement loop = animation.get("loop");
            LoopMode mode = LoopMode.ONCE;
            if (loop != null && loop.isJsonPrimitive()) {
                if (loop.getAsJsonPrimitive().isBoolean()) {
                    // true gives LOOP and false ONCE. Of the strings, only "hold_on_last_frame"
                    // gives HOLD. Other strings and numbers keep ONCE.
                    mode = loop.getAsBoolean() ? LoopMode.LOOP : LoopMode.ONCE;
                } else if ("hold_on_last_frame".equals(loop.getAsString())) {
                    mode = LoopMode.HOLD;
                }
            }
            Map<String, BoneTrack> tracks = new HashMap<>();
            JsonObject bones = animation.getAsJsonObject("bones");
            if (bones != null) {
                for (Map.Entry<String, JsonElement> bone : bones.entrySet()) {
                    JsonObject channels = bone.getValue().getAsJsonObject();
                    // Lower-casing matches the baker's lower-cased part names, which
                    // BakedCustomModel.apply looks up directly. Bones that differ only in case
                    // share one key, and the later one wins.
                    tracks.put(bone.getKey().toLowerCase(Locale.ROOT), new BoneTrack(
                            geoChannel(channels.get("rotation")),
                            geoChannel(channels.get("position")),
                            geoChannel(channels.get("scale"))));
                }
            }
            // Without animation_length, the latest keyframe in any channel sets the length:
            // keyframes at 0, 0.5 and 1.25 give 1.25. No keyframes gives 0, which apply leaves
            // unwrapped.
            float length = animation.has("animation_length")
                    ? animation.get("animation_length").getAsFloat() : lastKeyframeTime(tracks);
            result.put(entry.getKey(), new Animation(entry.getKey(), length, mode, tracks));
        }
        return result;
    }

    /** A Blockbench project with its groups, cubes, animations and first embedded texture. */
    public static CustomModel parseBbmodel(JsonObject json) {
        JsonObject resolution = json.getAsJsonObject("resolution");
        // 16 is the fallback when resolution or the field is missing.
        int textureWidth = resolution == null ? 16 : intOr(resolution, "width", 16);
        int textureHeight = resolution == null ? 16 : intOr(resolution, "height", 16);
        JsonObject meta = json.getAsJsonObject("meta");
        // Older projects set box UV for the whole project; newer ones per cube.
        Boolean projectBoxUv = meta != null && meta.has("box_uv") ? meta.get("box_uv").getAsBoolean() : null;

        Map<String, Cube> cubes = new HashMap<>();
        JsonArray elements = json.getAsJsonArray("elements");
        if (elements != null) {
            for (JsonElement element : elements) {
                JsonObject cube = element.getAsJsonObject();
                String type = stringOr(cube, "type", "cube");
                // Meshes, locators and other non-cube elements have no box form and are left out.
                if (!"cube".equals(type) || !boolOr(cube, "export", true)) continue;
                // Cubes are stored by uuid, so the outliner and the groups can refer to them.
                cubes.put(stringOr(cube, "uuid", ""), bbCube(cube, projectBoxUv));
            }
        }
        // Newer projects keep group data in "groups" and only the tree in "outliner".
        Map<String, JsonObject> groups = new HashMap<>();
        JsonArray groupArray = json.getAsJsonArray("groups");
        if (groupArray != null) {
            for (JsonElement group : groupArray) {
                JsonObject object = group.getAsJsonObject();
                // Group records are stored by uuid so bbGroup can look up each outliner entry's
                // data.
                groups.put(stringOr(object, "uuid", ""), object);
            }
        }
        List<Node> roots = new ArrayList<>();
        // Cubes listed directly in the outliner collect in this bone, at the origin with no
        // rotation.
        Node loose = new Node(LOOSE_CUBES_BONE, Vec3.ZERO, Vec3.ZERO);
        JsonArray outliner = json.getAsJsonArray("outliner");
        if (outliner != null) {
            for (JsonElement entry : outliner) {
                // A plain string in the outliner is a cube uuid. Uuids with no stored cube, such
                // as skipped meshes or unexported cubes, are ignored.
                if (entry.isJsonPrimitive()) {
                    Cube cube = cubes.get(entry.getAsString());
                    if (cube != null) loose.cubes.add(cube);
                } else {
                    // bbGroup gives null for an unexported group, which drops that group's whole
                    // subtree.
                    Node node = bbGroup(entry.getAsJsonObject(), groups, cubes, 0);
                    if (node != null) roots.add(node);
                }
            }
        }
        // The loose bone comes after every group and only exists when it holds cubes.
        if (!loose.cubes.isEmpty()) roots.add(loose);

        Map<String, Animation> animations = new LinkedHashMap<>();
        JsonArray animationArray = json.getAsJsonArray("animations");
        if (animationArray != null) {
            for (JsonElement element : animationArray) {
                Animation animation = bbAnimation(element.getAsJsonObject());
                // A repeated name replaces the earlier animation but keeps the earlier one's place
                // in the order.
                animations.put(animation.name(), animation);
            }
        }
        return new CustomModel(textureWidth, textureHeight, toBones(roots, 0), animations,
                embeddedTexture(json));
    }

    // --- Bedrock geometry -----------------------------------------------------

    private static Cube geoCube(JsonObject cube, boolean boneMirror, float boneInflate) {
        // vec gives zero when the field is missing or has fewer than three numbers.
        Vec3 origin = vec(cube, "origin");
        Vec3 size = vec(cube, "size");
        Vec3 rotation = vec(cube, "rotation");
        // Without a pivot the cube turns around its centre.
        Vec3 pivot = cube.has("pivot") ? vec(cube, "pivot") : new Vec3(origin.x() + size.x() / 2f,
                origin.y() + size.y() / 2f, origin.z() + size.z() / 2f);
        int u = 0;
        int v = 0;
        JsonElement uv = cube.get("uv");
        if (uv != null && uv.isJsonArray()) {
            // An array gives the box-layout corner directly, rounded to whole pixels: [16.4, 8]
            // becomes u 16, v 8.
            u = Math.round(uv.getAsJsonArray().get(0).getAsFloat());
            v = Math.round(uv.getAsJsonArray().get(1).getAsFloat());
        } else if (uv != null && uv.isJsonObject()) {
            // A per-face object is converted to the box corner. Geometry x is not mirrored, so
            // west and east keep their names.
            int[] box = boxUvFromFaces(uv.getAsJsonObject(), size, false, false);
            u = box[0];
            v = box[1];
        }
        return new Cube(origin, size, floatOr(cube, "inflate", boneInflate), pivot, rotation, u, v,
                boolOr(cube, "mirror", boneMirror));
    }

    /**
     * The box-layout corner that puts one of the cube's per-face areas where the box layout
     * expects that face (north preferred). Faces laid out otherwise are only approximated, since
     * the baked cubes use the box layout.
     */
    private static int[] boxUvFromFaces(JsonObject faces, Vec3 size, boolean bbmodel, boolean mirroredX) {
        // Sizes may be negative, so the layout uses their magnitudes.
        float w = Math.abs(size.x());
        float h = Math.abs(size.y());
        float d = Math.abs(size.z());
        // Offsets of each face's area from the box corner; -x is the left strip, +x the third.
        String[] names = {"north", "south", mirroredX ? "east" : "west", mirroredX ? "west" : "east", "up", "down"};
        float[][] offsets = {{d, d}, {2 * d + w, d}, {0, d}, {d + w, d}, {d, 0}, {d + w, 0}};
        // Faces are tried in the order of names, and the first with a usable uv array decides.
        for (int i = 0; i < names.length; i++) {
            JsonElement face = faces.get(names[i]);
            if (face == null || !face.isJsonObject()) continue;
            JsonElement area = face.getAsJsonObject().get("uv");
            if (area == null || !area.isJsonArray()) continue;
            JsonArray values = area.getAsJsonArray();
            float u;
            float v;
            // Blockbench gives two corners; the smaller of each pair is the area's top-left.
            if (bbmodel && values.size() >= 4) {
                // Blockbench stores the two corners, which may be swapped to flip the face.
                u = Math.min(values.get(0).getAsFloat(), values.get(2).getAsFloat());
                v = Math.min(values.get(1).getAsFloat(), values.get(3).getAsFloat());
            } else {
                u = values.get(0).getAsFloat();
                v = values.get(1).getAsFloat();
                JsonElement uvSize = face.getAsJsonObject().get("uv_size");
                // Bedrock gives a corner plus a size. A negative size runs back from that corner,
                // so its amount moves the corner down: uv [24, 20] with uv_size [-8, 12] gives u
                // 16.
                if (uvSize != null && uvSize.isJsonArray()) {
                    u += Math.min(0f, uvSize.getAsJsonArray().get(0).getAsFloat());
                    v += Math.min(0f, uvSize.getAsJsonArray().get(1).getAsFloat());
                }
            }
            // Subtracting the face's offset finds the box corner. For size (8, 12, 4), a north
            // area at [20, 20] gives corner (16, 16).
            return new int[]{Math.round(u - offsets[i][0]), Math.round(v - offsets[i][1])};
        }
        // With no usable face, the texture starts at the top-left corner.
        return new int[]{0, 0};
    }

    private static List<Keyframe> geoChannel(JsonElement channel) {
        List<Keyframe> keyframes = new ArrayList<>();
        // A missing channel stays empty, and sample then leaves that channel alone.
        if (channel == null || channel.isJsonNull()) return keyframes;
        // An array or a single value stands for the whole animation.
        if (!channel.isJsonObject() || channel.getAsJsonObject().has("vector")) {
            float[] value = values(channel);
            // A single keyframe at time 0 is both first and last, so sample holds its value at
            // every time.
            keyframes.add(new Keyframe(0f, value, value, Interpolation.LINEAR));
            return keyframes;
        }
        for (Map.Entry<String, JsonElement> entry : channel.getAsJsonObject().entrySet()) {
            // Keys are times in seconds written as text. A key that is not a number throws
            // NumberFormatException and fails the whole file.
            float time = Float.parseFloat(entry.getKey().trim());
            JsonElement frame = entry.getValue();
            if (frame.isJsonObject() && !frame.getAsJsonObject().has("vector")) {
                JsonObject object = frame.getAsJsonObject();
                JsonElement pre = object.has("pre") ? object.get("pre") : object.get("post");
                JsonElement post = object.has("post") ? object.get("post") : object.get("pre");
                // pre and post each fall back to the other; a frame with neither is skipped.
                if (pre == null) continue;
                // Only lerp_mode "catmullrom" changes the curve, so Bedrock keyframes are never
                // STEP.
                Interpolation interpolation = "catmullrom".equals(stringOr(object, "lerp_mode", ""))
                        ? Interpolation.CATMULLROM : Interpolation.LINEAR;
                keyframes.add(new Keyframe(time, values(pre), values(post), interpolation));
            } else {
                float[] value = values(frame);
                keyframes.add(new Keyframe(time, value, value, Interpolation.LINEAR));
            }
        }
        // JSON key order need not follow time, and sample scans the frames in order. The stable
        // sort keeps equal times in file order.
        keyframes.sort(Comparator.comparingDouble(Keyframe::time));
        return keyframes;
    }

    /** Three components from an array, or one value used for all three. */
    private static float[] values(JsonElement element) {
        // A {"vector": ...} wrapper is unwrapped first.
        if (element.isJsonObject() && element.getAsJsonObject().has("vector")) {
            element = element.getAsJsonObject().get("vector");
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            // Extra components past the third are ignored.
            if (array.size() >= 3) {
                return new float[]{value(array.get(0)), value(array.get(1)), value(array.get(2))};
            }
            if (array.isEmpty()) throw new IllegalArgumentException("Empty keyframe value");
            // A one- or two-element array repeats its first value: [2] gives (2, 2, 2) and [1, 5]
            // gives (1, 1, 1).
            element = array.get(0);
        }
        float single = value(element);
        return new float[]{single, single, single};
    }

    private static float value(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsFloat();
        }
        // Written values are numbers; an expression the file writes instead counts as 0.
        try {
            // Numeric text such as "12.5" still reads as 12.5; blank text fails to parse and gives
            // 0.
            return Float.parseFloat(element.getAsString().trim());
        } catch (NumberFormatException exception) {
            return 0f;
        }
    }

    private static float lastKeyframeTime(Map<String, BoneTrack> tracks) {
        // Starting at 0 means negative times never make the length negative.
        float last = 0f;
        for (BoneTrack track : tracks.values()) {
            for (List<Keyframe> channel : List.of(track.rotation(), track.position(), track.scale())) {
                for (Keyframe keyframe : channel) last = Math.max(last, keyframe.time());
            }
        }
        return last;
    }

    // --- Blockbench project ---------------------------------------------------

    private static Cube bbCube(JsonObject cube, Boolean projectBoxUv) {
        Vec3 from = vec(cube, "from");
        Vec3 to = vec(cube, "to");
        // A "to" below "from" gives a negative size, which the baker's lowCorner handles.
        Vec3 size = new Vec3(to.x() - from.x(), to.y() - from.y(), to.z() - from.z());
        // Mirrored on x: the lowest Bedrock x is the scene's highest.
        Vec3 origin = new Vec3(-to.x(), from.y(), from.z());
        // A bbmodel cube's "origin" field is read as its pivot.
        Vec3 pivot = mirrorPosition(vec(cube, "origin"));
        Vec3 rotation = mirrorRotation(vec(cube, "rotation"));
        // The cube's own box_uv wins, then the project's setting, and only then the presence of
        // faces: a cube without faces counts as box UV.
        boolean boxUv = cube.has("box_uv") ? cube.get("box_uv").getAsBoolean()
                : projectBoxUv != null ? projectBoxUv : !cube.has("faces");
        int u = 0;
        int v = 0;
        if (boxUv) {
            JsonArray offset = cube.getAsJsonArray("uv_offset");
            // Without a uv_offset, the texture starts at 0, 0.
            if (offset != null && offset.size() >= 2) {
                u = Math.round(offset.get(0).getAsFloat());
                v = Math.round(offset.get(1).getAsFloat());
            }
        } else if (cube.has("faces")) {
            // bbmodel true reads corner pairs, and mirroredX true swaps west and east.
            int[] box = boxUvFromFaces(cube.getAsJsonObject("faces"), size, true, true);
            u = box[0];
            v = box[1];
        }
        // The texture mirror comes from mirror_uv, which defaults to off.
        return new Cube(origin, size, floatOr(cube, "inflate", 0f), pivot, rotation, u, v,
                boolOr(cube, "mirror_uv", false));
    }

    private static Node bbGroup(JsonObject entry, Map<String, JsonObject> groups, Map<String, Cube> cubes, int depth) {
        // Depth 0 is a root group, so at most 257 levels of groups are read.
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("Groups nest too deep");
        // Newer projects keep the data in the groups array. Older ones carry it on the outliner
        // entry, which serves as the fallback.
        JsonObject group = groups.getOrDefault(stringOr(entry, "uuid", ""), entry);
        // Returning null drops the group together with all of its children.
        if (!boolOr(group, "export", true)) return null;
        Node node = new Node(stringOr(group, "name", "group"), mirrorPosition(vec(group, "origin")),
                mirrorRotation(vec(group, "rotation")));
        // Children are read from the outliner entry, because that is where the tree lives in both
        // layouts.
        JsonArray children = entry.getAsJsonArray("children");
        if (children != null) {
            for (JsonElement child : children) {
                if (child.isJsonPrimitive()) {
                    Cube cube = cubes.get(child.getAsString());
                    // Cube uuids that were skipped or are unknown are ignored.
                    if (cube != null) node.cubes.add(cube);
                } else {
                    Node childNode = bbGroup(child.getAsJsonObject(), groups, cubes, depth + 1);
                    if (childNode != null) node.children.add(childNode);
                }
            }
        }
        return node;
    }

    private static Animation bbAnimation(JsonObject animation) {
        String name = stringOr(animation, "name", "animation");
        // "loop" gives LOOP and "hold" gives HOLD. Any other value, or none, gives ONCE.
        LoopMode mode = switch (stringOr(animation, "loop", "once")) {
            case "loop" -> LoopMode.LOOP;
            case "hold" -> LoopMode.HOLD;
            default -> LoopMode.ONCE;
        };
        Map<String, BoneTrack> tracks = new HashMap<>();
        JsonObject animators = animation.getAsJsonObject("animators");
        if (animators != null) {
            for (Map.Entry<String, JsonElement> entry : animators.entrySet()) {
                JsonObject animator = entry.getValue().getAsJsonObject();
                // Effect tracks (sounds, particles) and animators without a bone name are skipped.
                if (!"bone".equals(stringOr(animator, "type", "bone")) || !animator.has("name")) continue;
                List<Keyframe> rotation = new ArrayList<>();
                List<Keyframe> position = new ArrayList<>();
                List<Keyframe> scale = new ArrayList<>();
                JsonArray keyframes = animator.getAsJsonArray("keyframes");
                if (keyframes != null) {
                    for (JsonElement element : keyframes) {
                        JsonObject keyframe = element.getAsJsonObject();
                        List<Keyframe> target = switch (stringOr(keyframe, "channel", "")) {
                            case "rotation" -> rotation;
                            case "position" -> position;
                            case "scale" -> scale;
                            // Unknown channels map to null and are skipped by the check below.
                            default -> null;
                        };
                        JsonArray points = keyframe.getAsJsonArray("data_points");
                        if (target == null || points == null || points.isEmpty()) continue;
                        // A second data point is the value leaving the keyframe.
                        float[] pre = dataPoint(points.get(0).getAsJsonObject());
                        // With one data point, pre and post share the same array.
                        float[] post = points.size() > 1 ? dataPoint(points.get(1).getAsJsonObject()) : pre;
                        Interpolation interpolation = switch (stringOr(keyframe, "interpolation", "linear")) {
                            case "catmullrom" -> Interpolation.CATMULLROM;
                            case "step" -> Interpolation.STEP;
                            default -> Interpolation.LINEAR;
                        };
                        // A keyframe without a time sits at 0.
                        target.add(new Keyframe(floatOr(keyframe, "time", 0f), pre, post, interpolation));
                    }
                }
                for (List<Keyframe> channel : List.of(rotation, position, scale)) {
                    // Blockbench lists keyframes in any order, and sample needs them by time.
                    channel.sort(Comparator.comparingDouble(Keyframe::time));
                }
                // The track is keyed by the animator's lower-cased bone name, the same key
                // BakedCustomModel uses for parts.
                tracks.put(stringOr(animator, "name", "").toLowerCase(Locale.ROOT),
                        new BoneTrack(rotation, position, scale));
            }
        }
        // Without a length, the latest keyframe time is used, as in parseGeoAnimations.
        float length = animation.has("length") ? animation.get("length").getAsFloat() : lastKeyframeTime(tracks);
        return new Animation(name, length, mode, tracks);
    }

    private static float[] dataPoint(JsonObject point) {
        // Blockbench stores each component as its own field.
        return new float[]{dataValue(point.get("x")), dataValue(point.get("y")), dataValue(point.get("z"))};
    }

    private static float dataValue(JsonElement element) {
        // Blank fields mean 0.
        if (element == null || element.isJsonNull()) return 0f;
        // Numbers and numeric text are read; blank or other text falls to 0 inside value.
        return value(element);
    }

    /** The first texture's PNG bytes when it is stored in the project as a data URI. */
    private static byte[] embeddedTexture(JsonObject json) {
        JsonArray textures = json.getAsJsonArray("textures");
        if (textures == null || textures.isEmpty()) return null;
        // Only the first texture is checked; any later textures are ignored.
        String source = stringOr(textures.get(0).getAsJsonObject(), "source", "");
        int comma = source.indexOf(',');
        // Only a data URI with ";base64" right before the comma passes, as in
        // "data:image/png;base64,<data>". A plain file path returns null.
        if (!source.startsWith("data:") || comma < 0 || !source.substring(0, comma).endsWith(";base64")) {
            return null;
        }
        try {
            // Trimming drops whitespace around the payload before decoding.
            return Base64.getDecoder().decode(source.substring(comma + 1).trim());
        } catch (IllegalArgumentException exception) {
            // A damaged texture leaves the model usable with a separate texture file.
            return null;
        }
    }

    private static Vec3 mirrorPosition(Vec3 position) {
        return new Vec3(-position.x(), position.y(), position.z());
    }

    private static Vec3 mirrorRotation(Vec3 rotation) {
        return new Vec3(-rotation.x(), -rotation.y(), rotation.z());
    }

    // --- Shared ---------------------------------------------------------------

    /** A bone while the tree is being put together. */
    private static final class Node {
        final String name;
        final Vec3 pivot;
        final Vec3 rotation;
        /**
         * Filled while the file is read, then copied into immutable lists by toBones.
         */
        final List<Cube> cubes = new ArrayList<>();
        final List<Node> children = new ArrayList<>();

        Node(String name, Vec3 pivot, Vec3 rotation) {
            this.name = name;
            this.pivot = pivot;
            this.rotation = rotation;
        }
    }

    private static List<Bone> toBones(List<Node> nodes, int depth) {
        // The check runs at each level, so a tree deeper than MAX_DEPTH fails instead of recursing
        // further.
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("Bones nest too deep");
        List<Bone> bones = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            bones.add(new Bone(node.name, node.pivot, node.rotation, List.copyOf(node.cubes),
                    toBones(node.children, depth + 1)));
        }
        // The copies make each Bone's lists immutable.
        return List.copyOf(bones);
    }

    private static Vec3 vec(JsonObject object, String key) {
        JsonArray array = object.getAsJsonArray(key);
        // A missing or short array gives zero, and elements past the third are ignored.
        if (array == null || array.size() < 3) return Vec3.ZERO;
        return new Vec3(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    private static String stringOr(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        // JSON null counts the same as a missing field.
        return element == null || element.isJsonNull() ? fallback : element.getAsString();
    }

    private static int intOr(JsonObject object, String key, int fallback) {
        JsonElement element = object.get(key);
        // Fractional values are rounded: 63.6 gives 64.
        return element == null || element.isJsonNull() ? fallback : Math.round(element.getAsFloat());
    }

    private static float floatOr(JsonObject object, String key, float fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsFloat();
    }

    private static boolean boolOr(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
    }

    private static int leadingInt(String text) {
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) end++;
        // At most nine digits are parsed, which keeps parseInt from overflowing. "12abc" gives 12,
        // and text without leading digits gives 0.
        return end == 0 ? 0 : Integer.parseInt(text.substring(0, Math.min(end, 9)));
    }
}
