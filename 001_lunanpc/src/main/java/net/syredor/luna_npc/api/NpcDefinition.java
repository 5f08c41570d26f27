package net.syredor.luna_npc.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

/**
 * The full definition of one NPC, readable and writable without touching NBT or codecs.
 */
public interface NpcDefinition {

    /** The Luna Id of the NPC this describes. */
    long lunaId();

    // --- access control ---

    /** Who may edit the NPC. */
    NpcEditAccess editAccess();

    void setEditAccess(NpcEditAccess access);

    // --- identity ---

    /** The NPC's name. */
    String name();

    void setName(String name);

    /** Whether the name tag is shown above the NPC. */
    boolean isNameTagShown();

    void setNameTagShown(boolean showNameTag);

    /** The name tag color. */
    String tagColor();

    void setTagColor(String tagColor);

    /** The NPC's category. */
    String category();

    void setCategory(String category);

    // --- health and sounds ---

    /** The NPC's health. */
    int health();

    void setHealth(int health);

    /** The sound played when the NPC is hurt. */
    String hurtSoundId();

    void setHurtSoundId(String hurtSoundId);

    /** The sound played when the NPC dies. */
    String dieSoundId();

    void setDieSoundId(String dieSoundId);

    /** The occasional idle sound. */
    String ambientSoundId();

    void setAmbientSoundId(String ambientSoundId);

    /** The sound played when the NPC becomes aggressive. */
    String aggroSoundId();

    void setAggroSoundId(String aggroSoundId);

    /** The close-combat sound. */
    String combatCloseSoundId();

    void setCombatCloseSoundId(String combatCloseSoundId);

    /** The ranged-combat sound. */
    String combatFarSoundId();

    void setCombatFarSoundId(String combatFarSoundId);

    /** The close-range impact sound. */
    String closeImpactSoundId();

    void setCloseImpactSoundId(String closeImpactSoundId);

    /** The far-range impact sound. */
    String farImpactSoundId();

    void setFarImpactSoundId(String farImpactSoundId);

    /** Seconds between idle sounds. */
    int ambientIntervalSeconds();

    void setAmbientIntervalSeconds(int ambientIntervalSeconds);

    // --- character: model, equipment, drops ---

    /** The NPC's model settings (see {@link NpcModelSettings}). */
    NpcModelSettings modelSettings();

    void setModelSettings(NpcModelSettings modelSettings);

    /** The NPC's equipment. */
    NpcEquipmentSettings equipment();

    void setEquipment(NpcEquipmentSettings equipment);

    /** What the NPC drops (see {@link NpcDropSettings}). */
    NpcDropSettings dropSettings();

    void setDropSettings(NpcDropSettings dropSettings);

    // --- behavior: movement, boss bar, traits ---

    /** The movement settings. */
    NpcMovementSettings movement();

    void setMovement(NpcMovementSettings movement);

    /** The boss bar settings. */
    NpcBossBarSettings bossBar();

    void setBossBar(NpcBossBarSettings bossBar);

    /** Trait flags such as chunk loading. */
    NpcTraitsSettings traits();

    void setTraits(NpcTraitsSettings traits);

    // --- combat ---

    /** The combat settings (see {@link NpcCombatSettings}). */
    NpcCombatSettings combat();

    void setCombat(NpcCombatSettings combat);

    // --- lifecycle: spawn, jobs, alliance ---

    /** Where and how the NPC spawns (see {@link NpcSpawnSettings}). */
    NpcSpawnSettings spawn();

    void setSpawn(NpcSpawnSettings spawn);

    /** The NPC's job settings (see {@link NpcJobSettings}). */
    NpcJobSettings jobs();

    void setJobs(NpcJobSettings jobs);

    /** The alliance IDs the NPC belongs to. */
    List<String> allianceIds();

    void setAllianceIds(List<String> allianceIds);

    /** The first alliance ID, or "creatures" when there is none. */
    default String allianceId() {
        List<String> ids = allianceIds();
        // An NPC with no memberships reports "creatures". That name is never stored in the list by
        // this method.
        return ids.isEmpty() ? "creatures" : ids.getFirst();
    }

    /** Replaces every membership with one alliance; null or blank text clears them all. */
    default void setAllianceId(String allianceId) {
        // The list passed on holds one entry or none, never more.
        setAllianceIds(allianceId == null || allianceId.isBlank() ? List.of() : List.of(allianceId));
    }

    /** Adds another alliance when this NPC is not already in it. */
    default void addAlliance(String allianceId) {
        // Null, blank and already-present ids leave the memberships untouched and the setter is
        // not called. Otherwise a fresh list is built, so the list returned by allianceIds() is
        // not changed in place.
        if (allianceId == null || allianceId.isBlank() || allianceIds().contains(allianceId)) return;
        List<String> next = new ArrayList<>(allianceIds());
        next.add(allianceId);
        setAllianceIds(next);
    }

    /** Removes one alliance from the NPC's memberships. */
    default void removeAlliance(String allianceId) {
        // An absent id is a no-op. remove(Object) drops only the first matching entry.
        if (!allianceIds().contains(allianceId)) return;
        List<String> next = new ArrayList<>(allianceIds());
        next.remove(allianceId);
        setAllianceIds(next);
    }

    default boolean isInAlliance(String allianceId) {
        return allianceIds().contains(allianceId);
    }

    // --- warnings ---

    /** What cannot work as configured (see {@link NpcWarnings}). */
    default List<NpcWarning> warnings() {
        return NpcWarnings.of(this);
    }

    /** {@link #warnings()}, written into the log, and the list handed back. */
    default List<NpcWarning> logWarnings() {
        // Warnings are computed once, and that same list is both logged and returned.
        List<NpcWarning> warnings = warnings();
        NpcWarnings.log(this, warnings);
        return warnings;
    }

    /** The problems of this definition (see {@link NpcWarnings#problemsOf}). */
    default List<NpcWarning> problems() {
        return NpcWarnings.problemsOf(this);
    }

    /** {@link #problems()}, written into the log, and the list handed back. */
    default List<NpcWarning> logProblems() {
        List<NpcWarning> problems = problems();
        NpcWarnings.log(this, problems);
        return problems;
    }

    // --- lifecycle shortcuts ---

    /** Lets it spawn naturally in a biome with the given chance. */
    default void spawnNaturallyIn(String biomeId, int chancePercent) {
        setSpawn(spawn().withBiomeChance(biomeId, chancePercent));
    }

    /** Lets it spawn in a zone with the given chance and count cap. */
    default void spawnInZone(String zoneId, int chancePercent, int maxNearby) {
        setSpawn(spawn().withZoneSpawn(zoneId, chancePercent, maxNearby));
    }

    /**
     * Respawns it after a delay between the two bounds, optionally at its death location.
     *
     * <pre>{@code npc.enableRespawn(120, 300, true);}</pre>
     */
    default void enableRespawn(int minDelaySeconds, int maxDelaySeconds, boolean atDeathLocation) {
        setSpawn(spawn().withRespawn(minDelaySeconds, maxDelaySeconds, atDeathLocation));
    }

    /** Caps how many of these NPCs may be nearby. */
    default void setMaxNearby(int maxNearby) {
        setSpawn(spawn().withMaxNearby(maxNearby));
    }

    /** Sets the spawn surface mode. */
    default void setSurfaceMode(SurfaceMode surfaceMode) {
        setSpawn(spawn().withSurfaceMode(surfaceMode));
    }

    // --- combat shortcuts ---

    /**
     * Puts the weapon in the main hand and enables melee with the given damage. Items by full id, like
     * {@link #giveMeleeWeapon(Item, float)}:
     *
     * <pre>{@code
     * guard.giveMeleeWeapon("minecraft:iron_sword", 6f);
     * }</pre>
     */
    default void giveMeleeWeapon(String weaponItemId, float meleeDamage) {
        setEquipment(equipment().withMainHand(weaponItemId));
        // Equipment and combat are stored by two separate setter calls. Only melee's enabled flag
        // and damage change; the other combat settings are kept.
        setCombat(combat().withMelee(combat().melee().withEnabled(true).withDamage(meleeDamage)));
    }

    /**
     * Equips the ranged weapon, enables ranged combat with the given damage and sets the projectile item. Items by
     * full id, like {@link #giveRangedWeapon(Item, Item, float)}:
     *
     * <pre>{@code
     * guard.giveRangedWeapon("minecraft:bow", "minecraft:arrow", 6f);
     * }</pre>
     */
    default void giveRangedWeapon(String rangedWeaponItemId, String projectileItemId, float rangedDamage) {
        setEquipment(equipment().withRangedWeapon(rangedWeaponItemId));
        // All three combat() reads happen before setCombat, so the ranged change and the
        // projectile change start from the same combat settings and both are kept.
        setCombat(combat().withRanged(combat().ranged().withEnabled(true).withDamage(rangedDamage))
                .withProjectile(combat().projectile().withItem(projectileItemId)));
    }

    /** The range switch of the combat settings (see {@link NpcRangeSwitch}). */
    default NpcRangeSwitch rangeSwitch() {
        return combat().rangeSwitch();
    }

    default void setRangeSwitch(NpcRangeSwitch rangeSwitch) {
        setCombat(combat().withRangeSwitch(rangeSwitch));
    }

    /** The combat mode of the combat settings (see {@link NpcCombatMode}). */
    default NpcCombatMode combatMode() {
        return combat().combatMode();
    }

    default void setCombatMode(NpcCombatMode combatMode) {
        setCombat(combat().withCombatMode(combatMode));
    }

    /** The advanced combat settings (see {@link NpcAdvancedCombat}). */
    default NpcAdvancedCombat advancedCombat() {
        return combat().advanced();
    }

    /** Stores the advanced combat settings and switches the combat mode to advanced. */
    default void setAdvancedCombat(NpcAdvancedCombat advanced) {
        // The combat mode is switched in the same call, so stored advanced settings never sit
        // under another mode from this method.
        setCombat(combat().withAdvanced(advanced).withCombatMode(NpcCombatMode.ADVANCED));
    }

    // --- jobs shortcuts ---

    /** Gives it the trading job with the given sub-types. */
    default void giveTradingJob(NpcTradeSubType... subTypes) {
        // The job type is set first, then each sub-type is applied in the order given. With no
        // arguments only the job type changes.
        NpcJobSettings jobs = jobs().withJobType(NpcJobType.TRADING);
        for (NpcTradeSubType sub : subTypes) jobs = jobs.withTradeSubType(sub);
        setJobs(jobs);
    }

    /** Gives it the quest job with the given sub-types. */
    default void giveQuestJob(NpcQuestSubType... subTypes) {
        NpcJobSettings jobs = jobs().withJobType(NpcJobType.QUESTS);
        for (NpcQuestSubType sub : subTypes) jobs = jobs.withQuestSubType(sub);
        setJobs(jobs);
    }

    /** Sets its farming sub-type. */
    default void giveFarmingJob(NpcFarmSubType farmSub) {
        // Only the farming sub-type changes; the job type is left as it was.
        setJobs(jobs().withFarmSubType(farmSub));
    }

    /** Gives it the patrol job with the given sub-types. */
    default void givePatrolJob(NpcPatrolSubType... subTypes) {
        NpcJobSettings jobs = jobs().withJobType(NpcJobType.PATROL);
        for (NpcPatrolSubType sub : subTypes) jobs = jobs.withPatrolSubType(sub);
        setJobs(jobs);
    }

    /** Turns it into a bodyguard with the given settings (see {@link NpcJobSettings#withBodyguard}). */
    default void giveBodyguardJob(NpcBodyguardSettings bodyguard) {
        setJobs(jobs().withBodyguard(bodyguard));
    }

    /** Keeps the chunk around the NPC loaded. */
    default void setChunkLoader(boolean enabled) {
        setTraits(traits().withChunkLoader(enabled));
    }

    /**
     * Blocks interaction for {@code blockOnAnyHit} seconds after any hit, and for the attacker for
     * {@code blockOnAttacker} seconds.
     */
    default void setInteractionBlockOnHit(int blockOnAnyHit, int blockOnAttacker) {
        setJobs(jobs().withBlockOnAnyHit(blockOnAnyHit).withBlockAttacker(blockOnAttacker));
    }

    // --- loot shortcut ---

    /**
     * Puts one item at the first free drop slot below 36 with the given chance; when all are taken, slot 36 is
     * used. The item by full id, like {@link #giveMeleeWeapon}.
     */
    default void addDrop(String itemId, float chancePercent) {
        // Slots already used by any drop count as taken. Example: drops at slots 0, 1 and 3 put
        // the new item at slot 2. When slots 0 to 35 are all used, slot 36 is picked even if it is
        // taken too.
        Set<Integer> taken = new HashSet<>();
        for (NpcDropSettings.NpcItemDrop drop : dropSettings().drops()) taken.add(drop.slot());
        int slot = 0;
        while (slot < 36 && taken.contains(slot)) slot++;
        setDropSettings(dropSettings().withDrop(slot, itemId, chancePercent));
    }

    // --- item overloads ---

    /**
     * {@link #giveMeleeWeapon(String, float)}, the weapon handed over as the item it is:
     *
     * <pre>{@code
     * guard.giveMeleeWeapon(Items.IRON_AXE, 8f);
     * }</pre>
     */
    default void giveMeleeWeapon(Item weapon, float meleeDamage) {
        giveMeleeWeapon(idOf(weapon), meleeDamage);
    }

    /** {@link #giveRangedWeapon(String, String, float)}, weapon and projectile as the items they are. */
    default void giveRangedWeapon(Item rangedWeapon, Item projectile, float rangedDamage) {
        giveRangedWeapon(idOf(rangedWeapon), idOf(projectile), rangedDamage);
    }

    /** {@link #addDrop(String, float)}, the item as the object it is rather than as the string of its id. */
    default void addDrop(Item item, float chancePercent) {
        addDrop(idOf(item), chancePercent);
    }

    private static String idOf(Item item) {
        // The registry key gives the full namespaced id, for example "minecraft:iron_sword", the
        // form the String overloads take.
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }
}
