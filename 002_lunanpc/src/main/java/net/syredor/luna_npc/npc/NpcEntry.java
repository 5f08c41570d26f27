/*
 * Holds one NPC's editable definition, read from and written to data through CODEC, and read and
 * changed elsewhere through the NpcDefinition accessors. Decoding calls the full constructor. It
 * stores the values as given, except that the sound bundle is split into separate fields and the
 * alliance list is normalized. The setters check their input first and throw
 * IllegalArgumentException on bad values, which leaves the old value in place. After a successful
 * change they call markDirty. An edit only reaches an NpcManager after attachTo has been called,
 * and edits made before that are not reported to any manager.
 */
package net.syredor.luna_npc.npc;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable and package-private: only lunaId is fixed once built, and every other field can be
 * replaced through its setter.
 */
final class NpcEntry implements NpcDefinition {
    // Reads either a single id or a list of ids; always writes a list.
    private static final Codec<List<String>> ALLIANCES_CODEC =
            Codec.either(Codec.STRING.listOf(), Codec.STRING)
                    .xmap(
                            either -> either.map(list -> list, List::of),
                            Either::left);

    /**
     * Only luna_id, name, show_name_tag and health are required. Every other key falls back to the
     * same default the two-argument constructor uses. Spawn and jobs are joined into one Pair with
     * mapPair, which keeps the group at sixteen entries, the most RecordCodecBuilder.group
     * accepts. The apply lambda then splits the pair back into the constructor's last two
     * arguments.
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
                    ALLIANCES_CODEC.optionalFieldOf("alliance", List.of("creatures")).forGetter(NpcEntry::allianceIds),
                    Codec.mapPair(
                            NpcSpawnSettings.CODEC.optionalFieldOf("spawn", NpcSpawnSettings.defaults()),
                            NpcJobSettings.CODEC.optionalFieldOf("jobs", NpcJobSettings.defaults())
                    ).forGetter(entry -> Pair.of(entry.spawn(), entry.jobs()))
            ).apply(instance, (lunaId, name, nameTagShown, health, sounds, modelSettings, tagColor, category, equipment, dropSettings, movement, bossBar, traits, combat, allianceIds, splitSettings) -> new NpcEntry(
                    lunaId,
                    name,
                    nameTagShown,
                    health,
                    sounds,
                    modelSettings,
                    tagColor,
                    category,
                    equipment,
                    dropSettings,
                    movement,
                    bossBar,
                    traits,
                    combat,
                    allianceIds,
                    splitSettings.getFirst(),
                    splitSettings.getSecond()
            )));
    private static final Logger LOGGER = LoggerFactory.getLogger("LunaNPC");

    /**
     * The only final field, so an entry's id stays the same for its whole life.
     */
    private final long lunaId;
    private String name;
    private boolean nameTagShown;
    private int health;
    /**
     * The eight sound ids and the ambient interval come from an NpcSoundSettings bundle but are
     * kept as separate fields, each with its own setter.
     */
    private String hurtSoundId;
    private String dieSoundId;
    private String ambientSoundId;
    private String aggroSoundId;
    private String combatCloseSoundId;
    private String combatFarSoundId;
    private String closeImpactSoundId;
    private String farImpactSoundId;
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
     * Always an unmodifiable, duplicate-free, non-empty list, because both the constructor and
     * setAllianceIds pass it through normalizeAlliances.
     */
    private List<String> allianceIds;
    private NpcSpawnSettings spawn;
    private NpcJobSettings jobs;
    /**
     * Null until attachTo. While null, markDirty does nothing and setCategory skips its
     * category-limit check.
     */
    private NpcManager owner;

    /**
     * Builds a new entry with the same defaults the codec uses for absent keys: name tag shown,
     * health 20, tag color "white", empty category and the "creatures" alliance.
     */
    NpcEntry(long lunaId, String name) {
        this(
                lunaId,
                name,
                true,
                20,
                NpcSoundSettings.defaults(),
                NpcModelSettings.defaults(),
                "white",
                "",
                NpcEquipmentSettings.empty(),
                NpcDropSettings.defaults(),
                NpcMovementSettings.defaults(),
                NpcBossBarSettings.defaults(),
                NpcTraitsSettings.defaults(),
                NpcCombatSettings.defaults(),
                List.of("creatures"),
                NpcSpawnSettings.defaults(),
                NpcJobSettings.defaults()
        );
    }

    /**
     * Used by CODEC. Apart from alliance normalization, none of the setter checks run here, so
     * decoded values are stored as they are. The sounds argument must be non-null because its
     * getters are called directly.
     */
    NpcEntry(
            long lunaId,
            String name,
            boolean nameTagShown,
            int health,
            NpcSoundSettings sounds,
            NpcModelSettings modelSettings,
            String tagColor,
            String category,
            NpcEquipmentSettings equipment,
            NpcDropSettings dropSettings,
            NpcMovementSettings movement,
            NpcBossBarSettings bossBar,
            NpcTraitsSettings traits,
            NpcCombatSettings combat,
            List<String> allianceIds,
            NpcSpawnSettings spawn,
            NpcJobSettings jobs
    ) {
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
        // An empty or all-blank list from data becomes ["creatures"] here, just as it does through
        // the setter.
        this.allianceIds = normalizeAlliances(allianceIds);
        this.spawn = spawn;
        this.jobs = jobs;
    }

    @Override
    public String tagColor() {
        return tagColor;
    }

    @Override
    public void setTagColor(String tagColor) {
        // Validation runs before assignment, so a rejected color leaves the current one and marks
        // nothing dirty.
        if (!NpcValidation.isValidTagColor(tagColor)) {
            throw new IllegalArgumentException("Invalid NPC tag color: " + tagColor);
        }
        this.tagColor = tagColor;
        markDirty();
    }

    @Override
    public String category() {
        return category;
    }

    @Override
    public void setCategory(String category) {
        if (!NpcValidation.isValidCategory(category)) {
            throw new IllegalArgumentException("Invalid NPC category: " + category);
        }
        // An empty category skips the limit check, so clearing a category is never refused for the
        // limit. The owner is asked only once attached, and a detached entry accepts any valid
        // category.
        if (!category.isEmpty() && owner != null && !owner.canUseCategory(category)) {
            throw new IllegalArgumentException("Category limit of 25 reached");
        }
        this.category = category;
        markDirty();
    }

    void attachTo(NpcManager owner) {
        this.owner = owner;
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
        // A rejected name throws before any state changes.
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
    public void setNameTagShown(boolean shown) {
        // No validation: both boolean values are accepted.
        this.nameTagShown = shown;
        markDirty();
    }

    @Override
    public int health() {
        return health;
    }

    @Override
    public void setHealth(int health) {
        // The range in the message is the one the error text states. The check itself lives in
        // NpcValidation.isValidHealth.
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
        // Hurt and die sounds must be non-blank, so requireSoundId throws on null, "" or "   ".
        this.hurtSoundId = requireSoundId(soundId);
        markDirty();
    }

    @Override
    public String dieSoundId() {
        return dieSoundId;
    }

    @Override
    public void setDieSoundId(String soundId) {
        this.dieSoundId = requireSoundId(soundId);
        markDirty();
    }

    @Override
    public String ambientSoundId() {
        return ambientSoundId;
    }

    @Override
    public void setAmbientSoundId(String soundId) {
        // Unlike hurt and die, the optional sounds accept null and store it as "", so these fields
        // never become null through a setter.
        this.ambientSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public String aggroSoundId() {
        return aggroSoundId;
    }

    @Override
    public void setAggroSoundId(String soundId) {
        this.aggroSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public String combatCloseSoundId() {
        return combatCloseSoundId;
    }

    @Override
    public void setCombatCloseSoundId(String soundId) {
        this.combatCloseSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public String combatFarSoundId() {
        return combatFarSoundId;
    }

    @Override
    public void setCombatFarSoundId(String soundId) {
        this.combatFarSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public String closeImpactSoundId() {
        return closeImpactSoundId;
    }

    @Override
    public void setCloseImpactSoundId(String soundId) {
        this.closeImpactSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public String farImpactSoundId() {
        return farImpactSoundId;
    }

    @Override
    public void setFarImpactSoundId(String soundId) {
        this.farImpactSoundId = soundId == null ? "" : soundId;
        markDirty();
    }

    @Override
    public int ambientIntervalSeconds() {
        return ambientIntervalSeconds;
    }

    @Override
    public void setAmbientIntervalSeconds(int seconds) {
        // A rejected interval throws and leaves the previous value.
        if (!NpcValidation.isValidAmbientInterval(seconds)) {
            throw new IllegalArgumentException("Ambient interval must be between 1 and 999 seconds, got: " + seconds);
        }
        this.ambientIntervalSeconds = seconds;
        markDirty();
    }

    @Override
    public NpcModelSettings modelSettings() {
        return modelSettings;
    }

    @Override
    public void setModelSettings(NpcModelSettings settings) {
        // The null test comes first so isValid is never called on null. A null argument gives the
        // message "Invalid NPC model settings: null".
        if (settings == null || !settings.isValid()) {
            throw new IllegalArgumentException("Invalid NPC model settings: " + settings);
        }
        this.modelSettings = settings;
        markDirty();
    }

    @Override
    public NpcEquipmentSettings equipment() {
        return equipment;
    }

    @Override
    public void setEquipment(NpcEquipmentSettings equipment) {
        // Only null is rejected here. This setter does not call an isValid check on the equipment.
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
        // The same pattern as the other settings setters: reject null or invalid, then assign and
        // mark dirty.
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
        if (combat == null || !combat.isValid()) {
            throw new IllegalArgumentException("Invalid NPC combat settings: " + combat);
        }
        this.combat = combat;
        markDirty();
    }

    @Override
    public List<String> allianceIds() {
        // Callers get an unmodifiable list, so they cannot change the stored alliances without
        // going through setAllianceIds.
        return List.copyOf(allianceIds);
    }

    /** Deduplicates, drops blanks and ensures at least one category. */
    private static List<String> normalizeAlliances(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of("creatures");
        }
        // Keeps the first occurrence of each id in its original order. For example, ["undead", "
        // ", "undead", null, "bandits"] gives ["undead", "bandits"]. The comparison is
        // case-sensitive, so "Undead" and "undead" are both kept.
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            if (id != null && !id.isBlank() && !out.contains(id)) {
                out.add(id);
            }
        }
        // If every id was null, blank or a repeat of an earlier one, the fallback "creatures" is
        // used so the list is never empty.
        return out.isEmpty() ? List.of("creatures") : List.copyOf(out);
    }

    @Override
    public void setAllianceIds(List<String> allianceIds) {
        // Null or empty input is allowed and becomes ["creatures"], so this setter never throws.
        this.allianceIds = normalizeAlliances(allianceIds);
        markDirty();
    }

    @Override
    public NpcSpawnSettings spawn() {
        return spawn;
    }

    @Override
    public void setSpawn(NpcSpawnSettings spawn) {
        if (spawn == null || !spawn.isValid()) {
            throw new IllegalArgumentException("Invalid NPC spawn settings: " + spawn);
        }
        // Read before the field is overwritten, so it reflects the old settings. The null check
        // covers an entry that was built with a null spawn.
        boolean wasLoop = this.spawn != null && this.spawn.naturalSpawnEnabled() && this.spawn.respawnEnabled();
        this.spawn = spawn;
        // Warn only when this update newly enables natural spawning together with respawn.
        if (spawn.naturalSpawnEnabled() && spawn.respawnEnabled() && !wasLoop) {
            // Only a log entry: the new settings are still stored and the entry is still marked
            // dirty. Changing a spawn that already had both flags on does not log again.
            LOGGER.warn("NPC '{}' (lunaId {}) has natural spawning AND respawn enabled \u2014 its population can climb without limit as players explore. Cap it with Max nearby or a zone max count.",
                    name(), lunaId());
        }
        markDirty();
    }

    @Override
    public NpcJobSettings jobs() {
        return jobs;
    }

    @Override
    public void setJobs(NpcJobSettings jobs) {
        // A null or invalid value throws before assignment, as in the other settings setters.
        if (jobs == null || !jobs.isValid()) {
            throw new IllegalArgumentException("Invalid NPC job settings: " + jobs);
        }
        this.jobs = jobs;
        markDirty();
    }

    /**
     * Returns the id unchanged so the caller can assign the checked value in one expression.
     */
    private static String requireSoundId(String soundId) {
        if (soundId == null || soundId.isBlank()) {
            throw new IllegalArgumentException("Sound id must not be empty");
        }
        return soundId;
    }

    /**
     * Every successful setter ends here. Without an owner the change stays only in memory and
     * nothing is flagged for saving.
     */
    private void markDirty() {
        if (owner != null) {
            owner.setDirty();
        }
    }
}
