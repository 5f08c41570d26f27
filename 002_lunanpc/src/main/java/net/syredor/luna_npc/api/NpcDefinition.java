/*
 * An editable NPC definition: abstract getter and setter pairs for identity, sounds and each
 * settings record, plus default helpers built only on those accessors. The settings records are
 * changed by copying, so each helper reads the current value, derives a modified copy and writes
 * it back through the matching setter. Alliances are kept as a list whose first entry counts as
 * the primary alliance. Warning and problem lists are produced and logged by NpcWarnings.
 */
package net.syredor.luna_npc.api;

import java.util.ArrayList;
import java.util.List;

public interface NpcDefinition {
    long lunaId();

    String name();

    void setName(String name);

    boolean isNameTagShown();

    void setNameTagShown(boolean shown);

    String tagColor();

    void setTagColor(String colorHex);

    String category();

    void setCategory(String category);

    int health();

    void setHealth(int health);

    String hurtSoundId();

    void setHurtSoundId(String soundId);

    String dieSoundId();

    void setDieSoundId(String soundId);

    String ambientSoundId();

    void setAmbientSoundId(String soundId);

    String aggroSoundId();

    void setAggroSoundId(String soundId);

    String combatCloseSoundId();

    void setCombatCloseSoundId(String soundId);

    String combatFarSoundId();

    void setCombatFarSoundId(String soundId);

    String closeImpactSoundId();

    void setCloseImpactSoundId(String soundId);

    String farImpactSoundId();

    void setFarImpactSoundId(String soundId);

    int ambientIntervalSeconds();

    void setAmbientIntervalSeconds(int seconds);

    NpcModelSettings modelSettings();

    void setModelSettings(NpcModelSettings modelSettings);

    NpcEquipmentSettings equipment();

    void setEquipment(NpcEquipmentSettings equipment);

    NpcDropSettings dropSettings();

    void setDropSettings(NpcDropSettings dropSettings);

    NpcMovementSettings movement();

    void setMovement(NpcMovementSettings movement);

    NpcBossBarSettings bossBar();

    void setBossBar(NpcBossBarSettings bossBar);

    NpcTraitsSettings traits();

    void setTraits(NpcTraitsSettings traits);

    NpcCombatSettings combat();

    void setCombat(NpcCombatSettings combat);

    NpcSpawnSettings spawn();

    void setSpawn(NpcSpawnSettings spawn);

    NpcJobSettings jobs();

    void setJobs(NpcJobSettings jobs);

    List<String> allianceIds();

    void setAllianceIds(List<String> allianceIds);

    /**
     * An empty list yields "creatures", so a definition with no alliances still reports a primary
     * one.
     */
    default String allianceId() {
        List<String> ids = allianceIds();
        return ids.isEmpty() ? "creatures" : ids.get(0);
    }

    /**
     * A null or blank id clears every alliance. Any other id replaces the whole list with that one
     * entry and drops all others.
     */
    default void setAllianceId(String allianceId) {
        setAllianceIds(allianceId == null || allianceId.isBlank() ? List.of() : List.of(allianceId));
    }

    /**
     * Null, blank and already-present ids are ignored, so this path never adds duplicates. The
     * current list is copied before adding, so the list returned by allianceIds() is never
     * modified in place.
     */
    default void addAlliance(String allianceId) {
        if (allianceId == null || allianceId.isBlank() || allianceIds().contains(allianceId)) {
            return;
        }
        List<String> next = new ArrayList<>(allianceIds());
        next.add(allianceId);
        setAllianceIds(next);
    }

    /**
     * There is no null or blank check here. List.remove(Object) drops only the first matching
     * entry.
     */
    default void removeAlliance(String allianceId) {
        if (!allianceIds().contains(allianceId)) {
            return;
        }
        var next = new java.util.ArrayList<>(allianceIds());
        next.remove(allianceId);
        setAllianceIds(next);
    }

    default boolean isInAlliance(String allianceId) {
        return allianceIds().contains(allianceId);
    }

    default List<net.syredor.luna_npc.api.NpcWarning> warnings() {
        return net.syredor.luna_npc.api.NpcWarnings.of(this);
    }

    /**
     * Warnings are computed once, and the same list is both logged and returned.
     */
    default List<net.syredor.luna_npc.api.NpcWarning> logWarnings() {
        List<net.syredor.luna_npc.api.NpcWarning> list = warnings();
        net.syredor.luna_npc.api.NpcWarnings.log(this, list);
        return list;
    }

    default List<net.syredor.luna_npc.api.NpcWarning> problems() {
        return net.syredor.luna_npc.api.NpcWarnings.problemsOf(this);
    }

    default List<net.syredor.luna_npc.api.NpcWarning> logProblems() {
        List<net.syredor.luna_npc.api.NpcWarning> list = problems();
        net.syredor.luna_npc.api.NpcWarnings.log(this, list);
        return list;
    }

    /**
     * Each spawn helper reads spawn() once, applies a single with* change and stores the result.
     */
    default void spawnNaturallyIn(String biomeId, int chancePercent) {
        setSpawn(spawn().withBiomeChance(biomeId, chancePercent));
    }

    default void spawnInZone(String zoneId, int chance, int maxCount) {
        setSpawn(spawn().withZoneSpawn(zoneId, chance, maxCount));
    }

    default void enableRespawn(int minSeconds, int maxSeconds, boolean respawnAtDeathPoint) {
        setSpawn(spawn().withRespawn(minSeconds, maxSeconds, respawnAtDeathPoint));
    }

    default void setMaxNearby(int maxNearby) {
        setSpawn(spawn().withMaxNearby(maxNearby));
    }

    default void setSurfaceMode(net.syredor.luna_npc.api.SurfaceMode mode) {
        setSpawn(spawn().withSurfaceMode(mode));
    }

    /**
     * Only enabled and damage change on the melee attack; its other fields are kept. Both combat()
     * reads happen before setCombat, so both see the same value.
     */
    default void giveMeleeWeapon(String mainHandItemId, float damage) {
        setEquipment(equipment().withMainHand(mainHandItemId));
        setCombat(combat().withMelee(combat().melee().withEnabled(true).withDamage(damage)));
    }

    /**
     * The ranged attack and the projectile item are stored in one setCombat call. All three
     * combat() reads therefore see the old value, and neither change overwrites the other.
     */
    default void giveRangedWeapon(String weaponItemId, String projectileItemId, float damage) {
        setEquipment(equipment().withRangedWeapon(weaponItemId));
        setCombat(combat().withRanged(combat().ranged().withEnabled(true).withDamage(damage))
                .withProjectile(combat().projectile().withItem(projectileItemId)));
    }

    /** Convenience accessors for the range switch config. */
    default net.syredor.luna_npc.api.NpcRangeSwitch rangeSwitch() {
        return combat().rangeSwitch();
    }

    default void setRangeSwitch(net.syredor.luna_npc.api.NpcRangeSwitch rangeSwitch) {
        setCombat(combat().withRangeSwitch(rangeSwitch));
    }

    /** Convenience accessors for the combat mode + advanced combat config. */
    default net.syredor.luna_npc.api.NpcCombatMode combatMode() {
        return combat().combatMode();
    }

    default void setCombatMode(net.syredor.luna_npc.api.NpcCombatMode mode) {
        setCombat(combat().withCombatMode(mode));
    }

    default net.syredor.luna_npc.api.NpcAdvancedCombat advancedCombat() {
        return combat().advanced();
    }

    /**
     * Storing advanced settings also switches the mode to ADVANCED, whereas setCombatMode leaves
     * the advanced settings as they are.
     */
    default void setAdvancedCombat(net.syredor.luna_npc.api.NpcAdvancedCombat advanced) {
        setCombat(combat().withAdvanced(advanced)
                .withCombatMode(net.syredor.luna_npc.api.NpcCombatMode.ADVANCED));
    }

    /**
     * Sets the job type to TRADING, then adds each sub type in argument order. With no arguments,
     * only the job type changes.
     */
    default void giveTradingJob(NpcTradeSubType... subTypes) {
        var jobs = jobs().withJobType(NpcJobType.TRADING);
        for (NpcTradeSubType sub : subTypes) {
            jobs = jobs.withTradeSubType(sub);
        }
        setJobs(jobs);
    }

    default void giveQuestJob(NpcQuestSubType... subTypes) {
        var jobs = jobs().withJobType(NpcJobType.QUESTS);
        for (NpcQuestSubType sub : subTypes) {
            jobs = jobs.withQuestSubType(sub);
        }
        setJobs(jobs);
    }

    /**
     * Only the farm sub type changes; the job type is left as it is.
     */
    default void giveFarmingJob(NpcFarmSubType subType) {
        setJobs(jobs().withFarmSubType(subType));
    }

    default void setInteractionBlockOnHit(int blockAllSeconds, int blockAttackerSeconds) {
        var jobs = jobs().withBlockOnAnyHit(blockAllSeconds).withBlockAttacker(blockAttackerSeconds);
        setJobs(jobs);
    }

    /**
     * Finds the lowest slot from 0 to 35 that no existing drop uses; for example, drops in slots
     * 0, 1 and 3 give slot 2. If all 36 slots are taken, the loop ends with slot 36 and that value
     * is passed to withDrop. dropSettings() is re-read for every slot tried.
     */
    default void addDrop(String itemId, float chancePercent) {
        int slot = 0;
        while (slot < 36) {
            boolean used = false;
            for (var drop : dropSettings().drops()) {
                if (drop.slot() == slot) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                break;
            }
            slot++;
        }
        setDropSettings(dropSettings().withDrop(slot, itemId, chancePercent));
    }

    default void giveMeleeWeapon(net.minecraft.world.item.Item weapon, float damage) {
        giveMeleeWeapon(idOf(weapon), damage);
    }

    default void giveRangedWeapon(net.minecraft.world.item.Item weapon, net.minecraft.world.item.Item projectile, float damage) {
        giveRangedWeapon(idOf(weapon), idOf(projectile), damage);
    }

    default void addDrop(net.minecraft.world.item.Item item, float chancePercent) {
        addDrop(idOf(item), chancePercent);
    }

    /**
     * The registry key's toString gives the "namespace:path" form, such as "minecraft:bow", which
     * the string-based overloads expect.
     */
    private static String idOf(net.minecraft.world.item.Item item) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString();
    }
}
