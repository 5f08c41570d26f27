/*
 * Holds one NPC definition in memory and gives it a codec so it can be saved and loaded with the
 * rest of the NPC data. Every setter works in the same order: checkEditable first, then
 * validation, then the assignment, then markDirty. A refused or invalid change therefore leaves
 * the entry untouched, and an accepted one flags the owning NpcManager for saving. Whether a
 * change is allowed depends on the edit access and on the inGameEdit flag, which
 * NpcManager.editInGame raises around a callback. Sound settings arrive as one NpcSoundSettings
 * value but are kept as separate fields.
 */
package net.syredor.luna_npc.npc;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEditAccess;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private, so code outside this package reaches it only through the NpcDefinition
 * interface; NpcManager creates, loads and attaches instances.
 */
final class NpcEntry implements NpcDefinition {
    /**
     * Reads the alliance field either as a list of strings or as a single string, so "alliance":
     * "guards" decodes to [guards]. Encoding always writes the list form through Either::left.
     */
    private static final Codec<java.util.List<String>> ALLIANCES_CODEC = Codec.either(Codec.STRING.listOf(), Codec.STRING)
            .xmap(either -> either.map(list -> list, java.util.List::of), Either::left);

    /**
     * Missing optional fields fall back to the same defaults the two-argument constructor uses;
     * name, tag flag and health are required. The last slot nests spawn, jobs and edit_access in
     * two mapPair levels because a record group holds at most sixteen fields. The getter rebuilds
     * that nested pair and the apply function unpacks it again.
     */
    static final Codec<NpcEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.fieldOf("luna_id").forGetter(NpcEntry::lunaId),
            Codec.STRING.fieldOf("name").forGetter(NpcEntry::name),
            Codec.BOOL.fieldOf("show_name_tag").forGetter(NpcEntry::isNameTagShown),
            Codec.INT.fieldOf("health").forGetter(NpcEntry::health),
            NpcSoundSettings.CODEC.optionalFieldOf("sounds", NpcSoundSettings.defaults()).forGetter(NpcSoundSettings::of),
            NpcModelSettings.CODEC.optionalFieldOf("model", NpcModelSettings.defaults()).forGetter(NpcEntry::modelSettings),
            Codec.STRING.optionalFieldOf("tag_color", "white").forGetter(NpcEntry::tagColor),
            Codec.STRING.optionalFieldOf("category", "").forGetter(NpcEntry::category),
            NpcEquipmentSettings.CODEC.optionalFieldOf("equipment", NpcEquipmentSettings.empty()).forGetter(NpcEntry::equipment),
            NpcDropSettings.CODEC.optionalFieldOf("drop_settings", NpcDropSettings.defaults()).forGetter(NpcEntry::dropSettings),
            NpcMovementSettings.CODEC.optionalFieldOf("movement", NpcMovementSettings.defaults()).forGetter(NpcEntry::movement),
            NpcBossBarSettings.CODEC.optionalFieldOf("boss_bar", NpcBossBarSettings.defaults()).forGetter(NpcEntry::bossBar),
            NpcTraitsSettings.CODEC.optionalFieldOf("traits", NpcTraitsSettings.defaults()).forGetter(NpcEntry::traits),
            NpcCombatSettings.CODEC.optionalFieldOf("combat", NpcCombatSettings.defaults()).forGetter(NpcEntry::combat),
            ALLIANCES_CODEC.optionalFieldOf("alliance", java.util.List.of("creatures")).forGetter(NpcEntry::allianceIds),
            Codec.mapPair(
                Codec.mapPair(
                    NpcSpawnSettings.CODEC.optionalFieldOf("spawn", NpcSpawnSettings.defaults()),
                    NpcJobSettings.CODEC.optionalFieldOf("jobs", NpcJobSettings.defaults())
                ),
                NpcEditAccess.CODEC.optionalFieldOf("edit_access", NpcEditAccess.SHARED)
            ).forGetter(entry -> Pair.of(Pair.of(entry.spawn(), entry.jobs()), entry.editAccess())))
        .apply(instance, (lunaId, name, nameTagShown, health, sounds, model, tagColor, category, equipment,
                      dropSettings, movement, bossBar, traits, combat, allianceIds, rest) -> {
            // rest.getFirst() carries the spawn and jobs pair, and rest.getSecond() carries the
            // edit access.
            NpcEntry entry = new NpcEntry(lunaId, name, nameTagShown, health, sounds, model, tagColor, category,
                equipment, dropSettings, movement, bossBar, traits, combat, allianceIds,
                rest.getFirst().getFirst(), rest.getFirst().getSecond());
            // Edit access is set through initAccess rather than setEditAccess, so loading neither
            // runs checkEditable nor marks the data dirty. An entry whose access forbids API edits
            // still loads.
            entry.initAccess(rest.getSecond());
            return entry;
        }));

    private static final Logger LOGGER = LoggerFactory.getLogger("LunaNPC");

    /**
     * Fixed for the entry's lifetime and used as its key in NpcManager; there is no setter.
     */
    private final long lunaId;
    private String name;
    private boolean nameTagShown;
    private int health;
    /**
     * Hurt and die sounds must be non-blank because their setters use requireSoundId, while the
     * other sound ids may be empty.
     */
    private String hurtSoundId;
    private String dieSoundId;
    private String ambientSoundId;
    private String aggroSoundId;
    private String combatCloseSoundId;
    private String combatFarSoundId;
    private String closeImpactSoundId;
    private String farImpactSoundId;
    /**
     * Seconds between ambient sounds. setAmbientIntervalSeconds keeps it in 1..999, but the
     * constructor copies whatever the sound settings hold.
     */
    private int ambientIntervalSeconds;
    private NpcModelSettings modelSettings;
    private String tagColor;
    private String category;
    private NpcEquipmentSettings equipment;
    private NpcDropSettings dropSettings;
    private NpcMovementSettings movement;
    private NpcBossBarSettings bossBar;
    private NpcTraitsSettings traits;
    private NpcCombatSettings combat;
    /**
     * Kept normalized: never empty, with no null, blank or repeated ids, and "creatures" when
     * nothing else remains.
     */
    private java.util.List<String> allianceIds;
    private NpcSpawnSettings spawn;
    private NpcJobSettings jobs;
    /**
     * Null until attachTo runs. While it is null, changes are not reported to any manager and the
     * category limit is not checked.
     */
    private NpcManager owner;
    /**
     * Starts as SHARED and is replaced by initAccess when NpcManager creates an entry or the codec
     * loads one.
     */
    private NpcEditAccess editAccess = NpcEditAccess.SHARED;
    /** Set only while running inside the in-game editor's callback. */
    boolean inGameEdit;

    /**
     * Creates an entry with default settings: name tag shown, 20 health, white tag, no category
     * and alliance "creatures". The name is not validated here; NpcManager.create checks it before
     * calling this.
     */
    NpcEntry(long lunaId, String name) {
        this(lunaId, name, true, 20, NpcSoundSettings.defaults(),
            NpcModelSettings.defaults(), "white", "", NpcEquipmentSettings.empty(),
            NpcDropSettings.defaults(), NpcMovementSettings.defaults(), NpcBossBarSettings.defaults(), NpcTraitsSettings.defaults(),
            NpcCombatSettings.defaults(), java.util.List.of("creatures"),
            NpcSpawnSettings.defaults(), NpcJobSettings.defaults());
    }

    /**
     * Copies the arguments without validating them; only the alliance list is normalized. The
     * sound bundle is unpacked into the separate sound fields.
     */
    NpcEntry(long lunaId, String name, boolean nameTagShown, int health, NpcSoundSettings sounds,
             NpcModelSettings modelSettings, String tagColor, String category,
             NpcEquipmentSettings equipment, NpcDropSettings dropSettings, NpcMovementSettings movement, NpcBossBarSettings bossBar,
             NpcTraitsSettings traits, NpcCombatSettings combat,
             java.util.List<String> allianceIds, NpcSpawnSettings spawn, NpcJobSettings jobs) {
        this.lunaId = lunaId;
        this.name = name;
        this.nameTagShown = nameTagShown;
        this.health = health;
        this.hurtSoundId = sounds.hurtSoundId();
        this.dieSoundId = sounds.dieSoundId();
        this.ambientSoundId = sounds.ambientSoundId();
        this.aggroSoundId = sounds.aggroSoundId();
        this.combatCloseSoundId = sounds.combatCloseSoundId();
        this.combatFarSoundId = sounds.combatFarSoundId();
        this.closeImpactSoundId = sounds.closeImpactSoundId();
        this.farImpactSoundId = sounds.farImpactSoundId();
        this.ambientIntervalSeconds = sounds.ambientIntervalSeconds();
        this.modelSettings = modelSettings;
        this.tagColor = tagColor;
        this.category = category;
        this.equipment = equipment;
        this.dropSettings = dropSettings;
        this.movement = movement;
        this.bossBar = bossBar;
        this.traits = traits;
        this.combat = combat;
        this.allianceIds = normalizeAlliances(allianceIds);
        this.spawn = spawn;
        this.jobs = jobs;
    }

    @Override
    public String tagColor() {
        return tagColor;
    }

    @Override
    public void setTagColor(String colorId) {
        // Access is checked before the value, so a caller without edit rights gets
        // IllegalStateException even for an invalid value.
        checkEditable();
        if (!NpcValidation.isValidTagColor(colorId)) {
            throw new IllegalArgumentException("Invalid NPC tag color: " + colorId);
        }
        tagColor = colorId;
        markDirty();
    }

    @Override
    public String category() {
        return category;
    }

    @Override
    public void setCategory(String category) {
        checkEditable();
        if (!NpcValidation.isValidCategory(category)) {
            throw new IllegalArgumentException("Invalid NPC category: " + category);
        }
        // The empty category clears the entry's category and is never limited. With 25 distinct
        // categories in use, moving to one of them passes, while a twenty-sixth name is refused.
        // An entry without an owner skips this check.
        if (!category.isEmpty() && owner != null && !owner.canUseCategory(category)) {
            throw new IllegalArgumentException("Category limit of 25 reached");
        }
        this.category = category;
        markDirty();
    }

    void attachTo(NpcManager owner) {
        this.owner = owner;
    }

    void initAccess(NpcEditAccess access) {
        this.editAccess = access;
    }

    /** Throws unless the current edit path (in-game editor or API) may change this NPC. */
    void checkEditable() {
        // The flag picks which half of the access rule applies: a change from the in-game editor
        // checks guiCanEdit, and any other caller checks apiCanEdit. For example, an access whose
        // apiCanEdit is false makes every API setter throw here, before any field changes.
        boolean allowed = inGameEdit ? editAccess.guiCanEdit() : editAccess.apiCanEdit();
        if (!allowed) {
            throw new IllegalStateException("NPC '" + name + "' (LID " + lunaId + ") is "
                    + editAccess.getSerializedName() + ": " + (inGameEdit ? "the in-game editor" : "the API")
                    + " can read it but not change it");
        }
    }

    @Override
    public NpcEditAccess editAccess() {
        return editAccess;
    }

    @Override
    public void setEditAccess(NpcEditAccess access) {
        // The current access is checked before the new one is stored, so this setter cannot be
        // used to unlock an entry the caller may not change.
        checkEditable();
        if (access == null) {
            throw new IllegalArgumentException("NPC edit access is required");
        }
        this.editAccess = access;
        markDirty();
    }

    @Override
    public long lunaId() {
        return lunaId;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void setName(String name) {
        checkEditable();
        if (!NpcValidation.isValidName(name)) {
            throw new IllegalArgumentException("Invalid NPC name: " + name);
        }
        this.name = name;
        markDirty();
    }

    @Override
    public boolean isNameTagShown() {
        return nameTagShown;
    }

    @Override
    public void setNameTagShown(boolean nameTagShown) {
        checkEditable();
        // Needs no validation, but still requires edit rights and marks the data dirty.
        this.nameTagShown = nameTagShown;
        markDirty();
    }

    @Override
    public int health() {
        return health;
    }

    @Override
    public void setHealth(int health) {
        checkEditable();
        if (!NpcValidation.isValidHealth(health)) {
            throw new IllegalArgumentException("NPC health must be between 1 and 100000, got: " + health);
        }
        this.health = health;
        markDirty();
    }

    @Override
    public String hurtSoundId() {
        return hurtSoundId;
    }

    @Override
    public void setHurtSoundId(String soundId) {
        checkEditable();
        // Unlike the other sound setters, this one cannot clear the sound: null or blank input
        // throws instead of storing "".
        this.hurtSoundId = requireSoundId(soundId);
        markDirty();
    }

    @Override
    public String dieSoundId() {
        return dieSoundId;
    }

    @Override
    public void setDieSoundId(String soundId) {
        checkEditable();
        this.dieSoundId = requireSoundId(soundId);
        markDirty();
    }

    @Override
    public String ambientSoundId() {
        return ambientSoundId;
    }

    @Override
    public void setAmbientSoundId(String soundId) {
        checkEditable();
        // Null is stored as the empty string, so the getter never returns null for a value set
        // here.
        this.ambientSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public String aggroSoundId() {
        return aggroSoundId;
    }

    @Override
    public void setAggroSoundId(String soundId) {
        checkEditable();
        aggroSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public String combatCloseSoundId() {
        return combatCloseSoundId;
    }

    @Override
    public void setCombatCloseSoundId(String soundId) {
        checkEditable();
        combatCloseSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public String combatFarSoundId() {
        return combatFarSoundId;
    }

    @Override
    public void setCombatFarSoundId(String soundId) {
        checkEditable();
        combatFarSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public String closeImpactSoundId() {
        return closeImpactSoundId;
    }

    @Override
    public void setCloseImpactSoundId(String soundId) {
        checkEditable();
        closeImpactSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public String farImpactSoundId() {
        return farImpactSoundId;
    }

    @Override
    public void setFarImpactSoundId(String soundId) {
        checkEditable();
        farImpactSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public int ambientIntervalSeconds() {
        return ambientIntervalSeconds;
    }

    @Override
    public void setAmbientIntervalSeconds(int seconds) {
        checkEditable();
        if (!NpcValidation.isValidAmbientInterval(seconds)) {
            throw new IllegalArgumentException("Ambient interval must be between 1 and 999 seconds, got: " + seconds);
        }
        ambientIntervalSeconds = seconds;
        markDirty();
    }

    @Override
    public NpcModelSettings modelSettings() {
        return modelSettings;
    }

    @Override
    public void setModelSettings(NpcModelSettings modelSettings) {
        checkEditable();
        // The null test must come before isValid to avoid a NullPointerException; the other
        // settings setters follow the same pattern.
        if (modelSettings == null || !modelSettings.isValid()) {
            throw new IllegalArgumentException("Invalid NPC model settings: " + modelSettings);
        }
        this.modelSettings = modelSettings;
        markDirty();
    }

    @Override
    public NpcEquipmentSettings equipment() {
        return equipment;
    }

    @Override
    public void setEquipment(NpcEquipmentSettings equipment) {
        checkEditable();
        if (equipment == null) {
            throw new IllegalArgumentException("Equipment must not be null");
        }
        this.equipment = equipment;
        markDirty();
    }

    @Override
    public NpcDropSettings dropSettings() {
        return dropSettings;
    }

    @Override
    public void setDropSettings(NpcDropSettings dropSettings) {
        checkEditable();
        if (dropSettings == null || !dropSettings.isValid()) {
            throw new IllegalArgumentException("Invalid NPC drop settings: " + dropSettings);
        }
        this.dropSettings = dropSettings;
        markDirty();
    }

    @Override
    public NpcMovementSettings movement() {
        return movement;
    }

    @Override
    public void setMovement(NpcMovementSettings movement) {
        checkEditable();
        if (movement == null || !movement.isValid()) {
            throw new IllegalArgumentException("Invalid NPC movement settings: " + movement);
        }
        this.movement = movement;
        markDirty();
    }

    @Override
    public NpcBossBarSettings bossBar() {
        return bossBar;
    }

    @Override
    public void setBossBar(NpcBossBarSettings bossBar) {
        checkEditable();
        if (bossBar == null || !bossBar.isValid()) {
            throw new IllegalArgumentException("Invalid NPC boss bar settings: " + bossBar);
        }
        this.bossBar = bossBar;
        markDirty();
    }

    @Override
    public NpcTraitsSettings traits() {
        return traits;
    }

    @Override
    public void setTraits(NpcTraitsSettings traits) {
        checkEditable();
        if (traits == null || !traits.isValid()) {
            throw new IllegalArgumentException("Invalid NPC traits settings: " + traits);
        }
        this.traits = traits;
        markDirty();
    }

    @Override
    public NpcCombatSettings combat() {
        return combat;
    }

    @Override
    public void setCombat(NpcCombatSettings combat) {
        checkEditable();
        if (combat == null || !combat.isValid()) {
            throw new IllegalArgumentException("Invalid NPC combat settings: " + combat);
        }
        this.combat = combat;
        markDirty();
    }

    @Override
    public java.util.List<String> allianceIds() {
        // Callers get an unmodifiable copy and cannot change the stored list through it.
        return java.util.List.copyOf(allianceIds);
    }

    @Override
    public void setAllianceIds(java.util.List<String> alliances) {
        checkEditable();
        this.allianceIds = normalizeAlliances(alliances);
        markDirty();
    }

    /** Drops null, blank and duplicate ids; an empty result falls back to "creatures". */
    private static java.util.List<String> normalizeAlliances(java.util.List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return java.util.List.of("creatures");
        }
        // Keeps first-seen order. For example, [guards, null, "", guards, town] becomes [guards,
        // town], and [" "] becomes [creatures].
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String id : ids) {
            if (id == null || id.isBlank() || out.contains(id)) {
                continue;
            }
            out.add(id);
        }
        return out.isEmpty() ? java.util.List.of("creatures") : java.util.List.copyOf(out);
    }

    @Override
    public NpcSpawnSettings spawn() {
        return spawn;
    }

    @Override
    public void setSpawn(NpcSpawnSettings spawn) {
        checkEditable();
        if (spawn == null || !spawn.isValid()) {
            throw new IllegalArgumentException("Invalid NPC spawn settings: " + spawn);
        }
        // Warn only when natural spawning plus respawn is newly switched on.
        boolean wasLoop = this.spawn != null && this.spawn.naturalSpawnEnabled() && this.spawn.respawnEnabled();
        // wasLoop must be read before this assignment. Read afterwards, it would always equal the
        // new state and the warning could never fire.
        this.spawn = spawn;
        // Turning respawn on for an NPC that already spawns naturally logs once; storing the same
        // settings again logs nothing.
        if (spawn.naturalSpawnEnabled() && spawn.respawnEnabled() && !wasLoop) {
            LOGGER.warn("NPC '{}' (lunaId {}) has natural spawning AND respawn enabled — its population can climb"
                + " without limit as players explore. Cap it with Max nearby or a zone max count.", name(), lunaId());
        }
        markDirty();
    }

    @Override
    public NpcJobSettings jobs() {
        return jobs;
    }

    @Override
    public void setJobs(NpcJobSettings jobs) {
        checkEditable();
        if (jobs == null || !jobs.isValid()) {
            throw new IllegalArgumentException("Invalid NPC job settings: " + jobs);
        }
        this.jobs = jobs;
        markDirty();
    }

    private static String requireSoundId(String soundId) {
        if (soundId == null || soundId.isBlank()) {
            throw new IllegalArgumentException("Sound id must not be empty");
        }
        return soundId;
    }

    /**
     * Only flags the owner; nothing is written here. The owning saved data decides when to
     * persist.
     */
    private void markDirty() {
        if (owner != null) {
            owner.setDirty();
        }
    }
}
