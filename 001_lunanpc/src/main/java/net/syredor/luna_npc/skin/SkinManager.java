/*
 * Stores downloaded NPC skins by id, each with its PNG bytes, in the world's saved data, and keeps
 * online clients in step. download checks the input and the cap, fetches on a background thread
 * through fetchUrl or fetchPlayer (both end in checked), then hands the result to store on the
 * server thread. store, rename and setArms write through put, which saves the entry, marks the
 * data dirty and broadcasts a SkinPayload; delete broadcasts a SkinRemovedPayload instead. The
 * server field, set by get, is needed both for broadcasting and for scheduling store back onto the
 * server thread.
 */
package net.syredor.luna_npc.skin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.syredor.luna_npc.api.NpcSkin;
import net.syredor.luna_npc.api.NpcSkinArms;
import net.syredor.luna_npc.api.NpcSkinFailure;
import net.syredor.luna_npc.api.NpcSkinResult;
import net.syredor.luna_npc.api.SkinRegistry;
import net.syredor.luna_npc.network.SkinPayload;
import net.syredor.luna_npc.network.SkinRemovedPayload;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The server's store of downloaded skins. A skin comes from a player name, resolved through the
 * game's profile service, or from a URL the user types. Stored skins travel to every client as
 * {@link SkinPayload}s; a deleted one as a {@link SkinRemovedPayload}.
 *
 * <p>The profile and session services' addresses are the settings {@code luna_npc.profileService}
 * and {@code luna_npc.sessionService} (system properties, read at each lookup).
 */
public final class SkinManager extends SavedData implements SkinRegistry {
    /** The largest PNG accepted, the cap of the skin payload. */
    private static final int MAX_PNG_BYTES = 256 * 1024;
    private static final int MAX_NAME_LENGTH = 32;
    /**
     * Redirects are never followed, so a 3xx answer reaches the status checks as it is and, not
     * being 200, fails the download.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER).build();

    /**
     * One saved skin: its metadata and raw PNG bytes. The codec writes the PNG as a Base64 string,
     * and arms and source fall back to CLASSIC and an empty string when absent.
     */
    private record Stored(NpcSkin skin, byte[] png) {
        static final Codec<Stored> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(s -> s.skin.id()),
                Codec.STRING.fieldOf("name").forGetter(s -> s.skin.name()),
                NpcSkinArms.CODEC.optionalFieldOf("arms", NpcSkinArms.CLASSIC).forGetter(s -> s.skin.arms()),
                Codec.STRING.optionalFieldOf("source", "").forGetter(s -> s.skin.source()),
                Codec.STRING.fieldOf("png").forGetter(s -> Base64.getEncoder().encodeToString(s.png))
        ).apply(instance, (id, name, arms, source, png) -> new Stored(new NpcSkin(id, name, arms, source), Base64.getDecoder().decode(png))));
    }

    private static final Codec<SkinManager> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Stored.CODEC.listOf().optionalFieldOf("skins", List.<Stored>of()).forGetter(s -> List.copyOf(s.skins.values()))
    ).apply(instance, SkinManager::new));

    private static final SavedDataType<SkinManager> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("luna_npc", "skins"),
            SkinManager::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Keyed by skin id, in insertion order, which sendAll, all and byName follow.
     */
    private final Map<String, Stored> skins = new LinkedHashMap<>();
    /**
     * Null until get runs; broadcast sends nothing while it is null.
     */
    private MinecraftServer server;

    private SkinManager() {
    }

    private SkinManager(List<Stored> stored) {
        for (Stored skin : stored) {
            skins.put(skin.skin().id(), skin);
        }
    }

    public static SkinManager get(MinecraftServer server) {
        SkinManager manager = server.getDataStorage().computeIfAbsent(TYPE);
        // Set on every call, so a manager that was just loaded or created can reach the player
        // list and the server thread.
        manager.server = server;
        return manager;
    }

    /** Sends every stored skin to one player, as on join. */
    public void sendAll(ServerPlayer player) {
        for (Stored stored : skins.values()) {
            ServerPlayNetworking.send(player, payloadOf(stored));
        }
    }

    @Override
    public CompletableFuture<NpcSkinResult> download(String playerNameOrUrl, String name, NpcSkinArms arms) {
        String input = playerNameOrUrl == null ? "" : playerNameOrUrl.strip();
        boolean url = input.startsWith("https://") || input.startsWith("http://");
        if (!url && !input.matches("[A-Za-z0-9_]{1,16}")) {
            return CompletableFuture.completedFuture(NpcSkinResult.failed(NpcSkinFailure.INVALID_INPUT));
        }
        // This early check avoids a download that store would refuse.
        if (skins.size() >= NpcValidation.MAX_DOWNLOADED_SKINS) {
            return CompletableFuture.completedFuture(NpcSkinResult.failed(NpcSkinFailure.LIMIT_REACHED));
        }
        // The network work runs off the server thread; storing the skin runs back on it.
        return CompletableFuture.supplyAsync(() -> url ? fetchUrl(input, arms) : fetchPlayer(input, arms))
                .thenApplyAsync(fetched -> fetched.failure() != null
                        ? NpcSkinResult.failed(fetched.failure())
                        : store(name != null ? name : fetched.name(), fetched.arms(), input, fetched.png()), server::execute);
    }

    /** What a download brought back: the PNG, a suggested name and the arms, or a failure. */
    private record Fetched(byte[] png, String name, NpcSkinArms arms, NpcSkinFailure failure) {
        /**
         * A failed fetch carries only the failure; the other fields are null.
         */
        static Fetched failed(NpcSkinFailure failure) {
            return new Fetched(null, null, null, failure);
        }
    }

    private static Fetched fetchUrl(String input, NpcSkinArms arms) {
        URI uri;
        try {
            // A malformed URL throws IllegalArgumentException and an unresolvable host
            // UnknownHostException, an IOException; both end as INVALID_INPUT. Every address the
            // host resolves to is checked, not only the first.
            uri = URI.create(input);
            // A URL that points into the server's own network is refused, IPv6 unique-local
            // addresses (fc00::/7) among them.
            for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                        || address.isAnyLocalAddress() || address.isMulticastAddress()
                        || address instanceof java.net.Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC) {
                    return Fetched.failed(NpcSkinFailure.BLOCKED_ADDRESS);
                }
            }
        } catch (IllegalArgumentException | IOException exception) {
            return Fetched.failed(NpcSkinFailure.INVALID_INPUT);
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        // The suggested name is the last path segment without a trailing .png: /skins/steve.png
        // gives steve, while a path ending in / gives an empty name, which store refuses unless
        // the caller passed a name.
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.png$", "");
        return checked(uri, name, arms == null ? NpcSkinArms.CLASSIC : arms);
    }

    private static Fetched fetchPlayer(String playerName, NpcSkinArms arms) {
        try {
            // Two lookups: the profile service maps the player name to a profile id, then the
            // session service returns that profile's properties.
            HttpResponse<String> profile = HTTP.send(HttpRequest.newBuilder(URI.create(System.getProperty("luna_npc.profileService", "https://api.mojang.com") + "/users/profiles/minecraft/" + playerName))
                    .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (profile.statusCode() != 200 || profile.body().isBlank()) {
                // 204 or 404 means the name is unknown; any other non-200 status, or a 200 with a
                // blank body, counts as a network error.
                return Fetched.failed(profile.statusCode() == 204 || profile.statusCode() == 404 ? NpcSkinFailure.NO_SUCH_PLAYER : NpcSkinFailure.NETWORK_ERROR);
            }
            JsonObject found = JsonParser.parseString(profile.body()).getAsJsonObject();
            HttpResponse<String> session = HTTP.send(HttpRequest.newBuilder(URI.create(System.getProperty("luna_npc.sessionService", "https://sessionserver.mojang.com") + "/session/minecraft/profile/" + found.get("id").getAsString()))
                    .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (session.statusCode() != 200) {
                return Fetched.failed(NpcSkinFailure.NETWORK_ERROR);
            }
            // Only the property named textures is used; its value is Base64-encoded JSON whose
            // textures.SKIN object holds the skin URL and, for slim skins, metadata.model.
            for (var property : JsonParser.parseString(session.body()).getAsJsonObject().getAsJsonArray("properties")) {
                if (!"textures".equals(property.getAsJsonObject().get("name").getAsString())) {
                    continue;
                }
                JsonObject textures = JsonParser.parseString(new String(Base64.getDecoder().decode(
                        property.getAsJsonObject().get("value").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("textures");
                JsonObject skin = textures == null ? null : textures.getAsJsonObject("SKIN");
                if (skin == null) {
                    // A textures property without SKIN ends the search, and like a profile with no
                    // textures property at all it fails as NO_CUSTOM_SKIN.
                    break;
                }
                boolean slim = skin.has("metadata") && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
                // Arms passed by the caller win; otherwise the metadata model decides between SLIM
                // and CLASSIC.
                return checked(URI.create(skin.get("url").getAsString()), found.get("name").getAsString(),
                        arms != null ? arms : slim ? NpcSkinArms.SLIM : NpcSkinArms.CLASSIC);
            }
            return Fetched.failed(NpcSkinFailure.NO_CUSTOM_SKIN);
        } catch (IOException | RuntimeException exception) {
            // RuntimeException covers malformed JSON, a missing field and bad Base64, so any
            // unexpected response shape ends as NETWORK_ERROR.
            return Fetched.failed(NpcSkinFailure.NETWORK_ERROR);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so callers further up the thread can still see it.
            Thread.currentThread().interrupt();
            return Fetched.failed(NpcSkinFailure.NETWORK_ERROR);
        }
    }

    /** Downloads a PNG and checks its size and its dimensions (64x64, or the old 64x32). */
    private static Fetched checked(URI uri, String name, NpcSkinArms arms) {
        byte[] png;
        try {
            HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // try-with-resources closes the body stream on every path, a non-200 status included.
            try (InputStream body = response.body()) {
                if (response.statusCode() != 200) {
                    return Fetched.failed(NpcSkinFailure.NETWORK_ERROR);
                }
                // Reading one byte past the cap detects an oversized body without reading all of
                // it: with the 262144-byte cap, a 300000-byte body yields 262145 bytes and fails
                // as TOO_LARGE, while exactly 262144 bytes pass.
                png = body.readNBytes(MAX_PNG_BYTES + 1);
            }
        } catch (IOException | IllegalArgumentException exception) {
            return Fetched.failed(NpcSkinFailure.NETWORK_ERROR);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return Fetched.failed(NpcSkinFailure.NETWORK_ERROR);
        }
        if (png.length > MAX_PNG_BYTES) {
            return Fetched.failed(NpcSkinFailure.TOO_LARGE);
        }
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        // 24 bytes is the least that holds the 8-byte PNG signature plus the first chunk's length,
        // type, width and height.
        if (png.length < 24 || !java.util.Arrays.equals(png, 0, 8, signature, 0, 8)) {
            return Fetched.failed(NpcSkinFailure.NOT_A_PNG);
        }
        // PNG requires IHDR as the first chunk, so width and height sit at offsets 16 and 20 as
        // big-endian ints, which is ByteBuffer's default order.
        int width = java.nio.ByteBuffer.wrap(png, 16, 4).getInt();
        int height = java.nio.ByteBuffer.wrap(png, 20, 4).getInt();
        // Example: 64x64 and 64x32 pass; 64x128 or 128x128 fails as WRONG_SIZE.
        if (width != 64 || (height != 64 && height != 32)) {
            return Fetched.failed(NpcSkinFailure.WRONG_SIZE);
        }
        return new Fetched(png, name, arms, null);
    }

    private NpcSkinResult store(String requestedName, NpcSkinArms arms, String source, byte[] png) {
        // A name made only of dropped characters, such as "!!", cleans to empty and is refused.
        String name = cleanName(requestedName);
        if (name.isEmpty()) {
            return NpcSkinResult.failed(NpcSkinFailure.INVALID_NAME);
        }
        // Checked again on the server thread, since other downloads may have been stored while
        // this one was fetching.
        if (skins.size() >= NpcValidation.MAX_DOWNLOADED_SKINS) {
            return NpcSkinResult.failed(NpcSkinFailure.LIMIT_REACHED);
        }
        // A taken name gets a number, so every skin keeps its own name.
        String unique = name;
        // Example: if steve and steve2 are taken, the new skin is named steve3.
        for (int suffix = 2; byName(unique).isPresent(); suffix++) {
            unique = name + suffix;
        }
        // The id is a random UUID without dashes, 32 hex characters, independent of the name.
        NpcSkin skin = new NpcSkin(UUID.randomUUID().toString().replace("-", ""), unique, arms, source);
        put(new Stored(skin, png));
        return NpcSkinResult.success(skin);
    }

    /** Lowercase a-z, 0-9, '_', '.' and '-', as the skin editor writes names. */
    private static String cleanName(String name) {
        String clean = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "");
        return clean.length() > MAX_NAME_LENGTH ? clean.substring(0, MAX_NAME_LENGTH) : clean;
    }

    /**
     * Used for new skins and for every change to one, so each change re-sends the full payload,
     * PNG included.
     */
    private void put(Stored stored) {
        skins.put(stored.skin().id(), stored);
        setDirty();
        broadcast(payloadOf(stored));
    }

    private static SkinPayload payloadOf(Stored stored) {
        return new SkinPayload(stored.skin().id(), stored.skin().name(), stored.skin().arms(), stored.png());
    }

    private void broadcast(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        if (server == null) {
            return;
        }
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(online, payload);
        }
    }

    @Override
    public List<NpcSkin> all() {
        List<NpcSkin> all = new ArrayList<>();
        skins.values().forEach(stored -> all.add(stored.skin()));
        return all;
    }

    @Override
    public Optional<NpcSkin> byId(String id) {
        return Optional.ofNullable(skins.get(id)).map(Stored::skin);
    }

    @Override
    public Optional<NpcSkin> byName(String name) {
        // Exact, case-sensitive match; stored names are cleaned to lowercase, so a lookup for
        // Steve never matches.
        return all().stream().filter(skin -> skin.name().equals(name)).findFirst();
    }

    @Override
    public Optional<NpcSkinFailure> rename(String id, String newName) {
        Stored stored = skins.get(id);
        if (stored == null) {
            return Optional.of(NpcSkinFailure.NO_SUCH_SKIN);
        }
        String name = cleanName(newName);
        // A name held by another skin is refused; the skin's own current name is allowed.
        if (name.isEmpty() || byName(name).filter(other -> !other.id().equals(id)).isPresent()) {
            return Optional.of(NpcSkinFailure.INVALID_NAME);
        }
        // Renaming to the current name succeeds without saving or broadcasting.
        if (!name.equals(stored.skin().name())) {
            NpcSkin skin = stored.skin();
            put(new Stored(new NpcSkin(id, name, skin.arms(), skin.source()), stored.png()));
        }
        return Optional.empty();
    }

    @Override
    public Optional<NpcSkinFailure> setArms(String id, NpcSkinArms arms) {
        Stored stored = skins.get(id);
        if (stored == null) {
            return Optional.of(NpcSkinFailure.NO_SUCH_SKIN);
        }
        // Null arms, or the arms the skin already has, change nothing and still report success.
        if (arms != null && arms != stored.skin().arms()) {
            NpcSkin skin = stored.skin();
            put(new Stored(new NpcSkin(id, skin.name(), arms, skin.source()), stored.png()));
        }
        return Optional.empty();
    }

    @Override
    public boolean delete(String id) {
        // An unknown id returns false without saving or broadcasting.
        if (skins.remove(id) == null) {
            return false;
        }
        setDirty();
        broadcast(new SkinRemovedPayload(id));
        return true;
    }
}
