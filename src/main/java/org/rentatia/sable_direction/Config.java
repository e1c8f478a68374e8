/*
 * Holds the mod's common config: each setting is defined on one shared builder, and the finished
 * spec is registered at mod construction. Plain static fields mirror the spec values so that other
 * code can read them directly. The static initializers run in declaration order, so every define
 * call finishes before SPEC is built. onLoad copies the spec values into the fields whenever the
 * config is loaded or reloaded.
 */
package org.rentatia.sable_direction;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    /**
     * Entries are collected here in declaration order and frozen into SPEC by build(), so a new
     * setting must be declared above SPEC to be included in the file.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The spec keeps the value within 1 to 100; the default of 50 matches the public field's
     * starting value.
     */
    private static final ModConfigSpec.IntValue GUIDANCE_STRENGTH = BUILDER
            .comment("How strongly guided shells rotate a Sable sublevel each physics tick.",
                    "1 = very weak steering, 100 = near-instant turning even for very heavy sublevels.")
            .defineInRange("guidanceStrength", 50, 1, 100);

    private static final ModConfigSpec.BooleanValue DEBUG_GUIDANCE = BUILDER
            .comment("Logs guided shell detection and steering counters every few seconds.")
            .define("debugGuidance", false);

    private static final ModConfigSpec.BooleanValue EMIT_REDSTONE_BEFORE_DETONATION = BUILDER
            .comment("If enabled, guided shells emit a virtual full-strength redstone signal from every side except their tip before detonating.")
            .define("emitRedstoneBeforeDetonation", true);

    private static final ModConfigSpec.IntValue DECOY_CONFUSION_PER_NUGGET_PERCENT = BUILDER
            .comment("How much guidance confusion one dispensed iron nugget adds.",
                    "At 100, a single valid nugget makes a guided sublevel lose guidance.")
            .defineInRange("decoyConfusionPerNuggetPercent", 5, 1, 100);

    private static final ModConfigSpec.BooleanValue DETONATE_AFTER_GUIDANCE_LOSS = BUILDER
            .comment("If enabled, a guided sublevel detonates shortly after decoys make it lose guidance.",
                    "If disabled, it simply stops guiding after reaching 100% confusion.")
            .define("detonateAfterGuidanceLoss", true);

    /**
     * Bounded to 0 to 30 seconds, so a file value of 45 is brought back into range by the spec
     * rather than reaching the field.
     */
    private static final ModConfigSpec.IntValue COLLISION_DETONATION_ARM_DELAY_SECONDS = BUILDER
            .comment("How many seconds after a guided sublevel exceeds 3 blocks/second collision detonation becomes active.",
                    "0 = collision detonation arms immediately after crossing the speed threshold.")
            .defineInRange("collisionDetonationArmDelaySeconds", 2, 0, 30);

    /**
     * Built after every define above; it is passed to registerConfig in the mod constructor.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * The starting values equal the spec defaults, so code that reads these fields before the
     * first load sees the same numbers the config file would hold.
     */
    public static int guidanceStrength = 50;
    public static boolean debugGuidance = false;
    public static boolean emitRedstoneBeforeDetonation = true;
    public static int decoyConfusionPerNuggetPercent = 5;
    public static boolean detonateAfterGuidanceLoss = true;
    public static int collisionDetonationArmDelaySeconds = 2;

    private Config() {}

    /**
     * Registered through addListener for the base ModConfigEvent, so it runs for both the initial
     * load and later reloads.
     */
    @SubscribeEvent
    public static void onLoad(ModConfigEvent event) {
        // Each field is overwritten from its spec value, and nothing else updates these fields, so
        // edits show up only after the next load or reload event.
        guidanceStrength = GUIDANCE_STRENGTH.get();
        debugGuidance = DEBUG_GUIDANCE.get();
        emitRedstoneBeforeDetonation = EMIT_REDSTONE_BEFORE_DETONATION.get();
        decoyConfusionPerNuggetPercent = DECOY_CONFUSION_PER_NUGGET_PERCENT.get();
        detonateAfterGuidanceLoss = DETONATE_AFTER_GUIDANCE_LOSS.get();
        collisionDetonationArmDelaySeconds = COLLISION_DETONATION_ARM_DELAY_SECONDS.get();
    }
}
