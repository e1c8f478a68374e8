/*
 * Steers guided shells carried on Sable sublevels and detonates them. On each physics tick, tick
 * walks every sublevel's loaded plot chunks and picks out shell blocks whose fuze is a
 * GuidedFuzeItem. For each shell it resolves a target, either one already remembered for that
 * shell or the active radar track of the network filterer linked through the fuze. It then turns
 * the carrying rigid body toward a lead- and drop-compensated aim point. Collision detonation
 * after an arming delay, iron nugget decoys that build confusion until guidance is lost,
 * radar-warning lock sounds and force-load tickets share the static maps below. Those maps persist
 * across ticks and levels until clear() is called. init() registers the dispenser hook, and
 * onEntityJoinLevel is a second way to detect decoys.
 */
package org.rentatia.sable_direction;

import com.happysg.radar.block.arad.rwr.RadarWarningReceiverBlockEntity;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.compat.vs2.SableUtils;
import com.happysg.radar.item.GuidedFuzeItem;
import com.happysg.radar.registry.ModSounds;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.SimpleShellBlock;

final class GuidedShellController {
    private static final String TAG_MONITOR_POS = "monitorPos";
    private static final ResourceLocation RADAR_WARNING_RECEIVER_BLOCK_ID = ResourceLocation.fromNamespaceAndPath("create_radar", "radar_warning_receiver");
    private static final SubLevelLoadingTicketType<Unit> GUIDED_SHELL_FORCE_LOAD_TICKET = SubLevelLoadingTicketType.create(
            ResourceLocation.fromNamespaceAndPath(Sable_direction.MODID, "guided_shell"),
            Unit.CODEC
    );
    /**
     * Guidance aims one block above the target sublevel's bounding-box centre rather than at the
     * centre itself.
     */
    private static final double SUBLEVEL_TARGET_WORLD_Y_OFFSET = 1.0D;
    /**
     * The lock sound repeats at most once every 10 game ticks for each target sublevel.
     */
    private static final int RWR_LOCK_SOUND_INTERVAL_TICKS = 10;
    private static final float RWR_LOCK_SOUND_VOLUME = 3.0F;
    private static final float RWR_LOCK_SOUND_PITCH = 2.0F;
    /**
     * A remembered target is forgotten once the shell tip is more than 5000 blocks away; the check
     * compares squared distances.
     */
    private static final double REMEMBERED_TARGET_MAX_DISTANCE = 5000.0;
    /**
     * Spin along the turn axis above this value, or above the current turn rate if that is larger,
     * triggers an opposing damping impulse in steerSubLevel.
     */
    private static final double MAX_GUIDANCE_ANGULAR_SPEED = 160.0;
    /**
     * The base turn rate runs from 0.8 at zero guidance strength to 120 at full strength,
     * interpolated on strength raised to 1.7.
     */
    private static final double MIN_ANGULAR_TURN = 0.8;
    private static final double MAX_ANGULAR_TURN = 120.0;
    /**
     * A body of exactly this mass gets a mass factor of 1 / (1 + 1) = 0.5; heavier bodies get
     * less, but never below 0.08.
     */
    private static final double MASS_GUIDANCE_REFERENCE = 12000.0;
    private static final double MIN_MASS_GUIDANCE_FACTOR = 0.08;
    /**
     * A shell tip 4 blocks from the centre of mass gets leverage 1; the ratio is clamped to
     * 0.25..2.
     */
    private static final double SHELL_PULL_REFERENCE_LEVER = 4.0;
    /**
     * Stability ramps linearly from 0 at speed 30 to 1 at speed 120, and it drives both turn
     * authority and wobble damping.
     */
    private static final double HIGH_SPEED_STABILITY_THRESHOLD = 30.0;
    private static final double HIGH_SPEED_STABILITY_FULL_SPEED = 120.0;
    private static final double HIGH_SPEED_MIN_TURN_AUTHORITY = 0.45;
    private static final double HIGH_SPEED_MIN_WOBBLE_DAMPING = 0.18;
    private static final double HIGH_SPEED_MAX_WOBBLE_DAMPING = 0.62;
    /**
     * Inside 250 blocks of the predicted target point, the turn rate is tripled.
     */
    private static final double CLOSE_TARGET_GUIDANCE_DISTANCE = 250.0;
    private static final double CLOSE_TARGET_GUIDANCE_MULTIPLIER = 3.0;
    /**
     * Drop compensation starts above speed 30 and reaches full weight at 120. It lifts the aim by
     * 0.5 * 6 * t^2, with t capped at 8 s and the lift capped at 800 blocks.
     */
    private static final double DROP_COMPENSATION_MIN_SPEED = 30.0;
    private static final double DROP_COMPENSATION_FULL_SPEED = 120.0;
    private static final double DROP_COMPENSATION_ACCELERATION = 6.0;
    private static final double DROP_COMPENSATION_MAX_TIME = 8.0;
    private static final double DROP_COMPENSATION_MAX_OFFSET = 800.0;
    private static final double DROP_COMPENSATION_CLOSE_FADE_DISTANCE = 1.0;
    /**
     * At or below this speed the arming timer resets, so collision detonation needs sustained
     * motion.
     */
    private static final double COLLISION_DETONATION_ARM_SPEED = 3.0;
    /**
     * Target lead is capped at 10 seconds of the target's velocity.
     */
    private static final double TARGET_PREDICTION_MAX_LEAD_TIME = 10.0;
    /**
     * A decoy lives 60 ticks. A sublevel fully confused by decoys detonates 60 ticks later when
     * that option is enabled.
     */
    private static final long DECOY_LIFETIME_TICKS = 60L;
    private static final long DECOY_JAM_DETONATION_DELAY_TICKS = 60L;
    private static final double DECOY_MAX_CONFUSION = 100.0;
    /**
     * A decoy within 64 blocks of the target counts, as does one inside a 48-block corridor around
     * the target-to-shell line.
     */
    private static final double DECOY_NEAR_TARGET_DISTANCE = 64.0;
    private static final double DECOY_BETWEEN_CORRIDOR_RADIUS = 48.0;
    /**
     * An item entity must appear within 8 blocks of a dispenser's front for the join-event path to
     * match. The dispenser-hook fallback accepts dispensers within 12 blocks.
     */
    private static final double DISPENSE_MATCH_DISTANCE = 8.0;
    private static final double DISPENSER_SOURCE_MATCH_DISTANCE = 12.0;
    /**
     * A computed dispense point more than 128 blocks outside the sublevel bounds is replaced by
     * the fallback point.
     */
    private static final double DISPENSE_POSITION_SANITY_MARGIN = 128.0;
    private static final double DISPENSE_PARTICLE_OFFSET = 1.0;
    /**
     * The collision margin pads the shell bounds slightly so that touching surfaces count. The
     * pose margin lets a shell pose sit up to 3 blocks outside its owner's bounds before it is
     * rejected.
     */
    private static final double SHELL_COLLISION_MARGIN = 0.02;
    private static final double SHELL_POSE_VALIDATION_MARGIN = 3.0;
    /**
     * Used both as a length threshold and as a squared-length threshold, so a squared check lets
     * lengths below about 0.003 through as zero.
     */
    private static final double EPSILON = 1.0E-5;


    /**
     * Keyed by sublevel id plus the shell's local position, so each shell on a sublevel keeps its
     * own target. Entries are swept at the end of each tick for shells that were not seen.
     */
    private static final Map<ShellKey, RememberedTarget> REMEMBERED_TARGETS = new HashMap<>();
    /**
     * Confusion is a percentage in 0..100 held per guided sublevel, so every shell on that
     * sublevel shares it.
     */
    private static final Map<UUID, Double> DECOY_CONFUSION_BY_GUIDED_SUBLEVEL = new HashMap<>();
    /**
     * Game tick at which a decoy-jammed sublevel's shells are queued for detonation. While
     * present, those shells are not steered.
     */
    private static final Map<UUID, Long> JAMMED_DETONATION_TICK_BY_GUIDED_SUBLEVEL = new HashMap<>();
    /**
     * First game tick at which the sublevel exceeded the arming speed. It is removed whenever the
     * speed drops back to the threshold or below.
     */
    private static final Map<UUID, Long> COLLISION_ARM_START_TICK_BY_GUIDED_SUBLEVEL = new HashMap<>();
    /**
     * Sublevels that lost guidance without a scheduled detonation. Their shells are skipped every
     * tick until clear() runs.
     */
    private static final Set<UUID> GUIDANCE_LOST_GUIDED_SUBLEVELS = new HashSet<>();
    private static final List<DecoyNugget> ACTIVE_DECOYS = new ArrayList<>();
    /**
     * Ids currently holding the guided-shell force-load ticket, kept so that the ticket can be
     * released once no shell remains.
     */
    private static final Set<UUID> FORCE_LOADED_GUIDED_SUBLEVELS = new HashSet<>();
    private static final Map<UUID, Long> NEXT_RWR_LOCK_SOUND_TICK_BY_TARGET = new HashMap<>();
    /**
     * Per-dimension throttle so that the debug counters are logged at most every 40 ticks.
     */
    private static final Map<ResourceLocation, Long> NEXT_DEBUG_LOG_TICK_BY_DIMENSION = new HashMap<>();
    /**
     * Guard so that repeated init() calls do not wrap the nugget behaviour around itself.
     */
    private static boolean ironNuggetDispenserBehaviorRegistered;

    private GuidedShellController() {
    }

    static void init() {
        registerIronNuggetDispenserBehavior();
    }

    /**
     * Wraps whatever behaviour iron nuggets already had, so a nugget is still dispensed normally
     * and a decoy is registered afterwards.
     */
    private static void registerIronNuggetDispenserBehavior() {
        if (ironNuggetDispenserBehaviorRegistered) {
            return;
        }

        ironNuggetDispenserBehaviorRegistered = true;
        DispenseItemBehavior originalBehavior = DispenserBlock.DISPENSER_REGISTRY.get(Items.IRON_NUGGET);
        // With no behaviour, or a no-op one, the default drop-item behaviour is used, so wrapping
        // never swallows the dispense.
        if (originalBehavior == null || originalBehavior == DispenseItemBehavior.NOOP) {
            originalBehavior = new DefaultDispenseItemBehavior();
        }
        // Copied into a final local so that the lambda can capture it.
        DispenseItemBehavior fallbackBehavior = originalBehavior;
        DispenserBlock.registerBehavior(Items.IRON_NUGGET, (source, stack) -> {
            // Dispensing runs first. The result is passed back unchanged, whether or not a decoy
            // is found.
            ItemStack result = fallbackBehavior.dispense(source, stack);
            registerIronNuggetDecoy(source);
            return result;
        });
    }

    /**
     * The order inside each shell's iteration matters. Pose plausibility comes first, then arming,
     * then the lost and jammed checks, then target resolution, then collision detonation, then
     * decoys, and steering comes last. Detonations are queued and scheduled only after the whole
     * scan, and stale state is swept only after that.
     */
    static void tick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        ServerLevel level = physicsSystem.getLevel();
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        long gameTime = level.getGameTime();
        // Virtual signals are advanced before this tick's scan, so pulses added below survive at
        // least until the next call.
        VirtualRedstoneSignals.tick(gameTime);
        // A decoy whose expiry equals the current game time is already gone this tick.
        ACTIVE_DECOYS.removeIf(decoy -> decoy.expiresAtGameTime() <= gameTime);
        Set<ShellKey> seenShells = new HashSet<>();
        Map<UUID, ServerSubLevel> guidedSubLevels = new HashMap<>();
        List<DetonationRequest> pendingDetonations = new ArrayList<>();
        int subLevelCount = 0;
        // These three counts are gathered only for the debug log line.
        int loadedCount = container.getLoadedCount();
        int ticketCount = container.getAllTickets().size();
        int forceLoadedCount = container.collectForceLoadedSubLevels().size();
        int chunkCount = 0;
        int guidedShellCount = 0;
        int targetCount = 0;
        int steeredCount = 0;
        int rejectedPoseCount = 0;

        // Iterates over a snapshot of the sublevels, and of each plot's chunks below, so changes
        // to the container during the loop do not disturb iteration.
        for (ServerSubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
            subLevelCount++;
            RigidBodyHandle handle = physicsSystem.getPhysicsHandle(subLevel);
            if (handle == null || !handle.isValid()) {
                continue;
            }

            LevelPlot plot = subLevel.getPlot();
            EmbeddedPlotLevelAccessor accessor = plot.getEmbeddedLevelAccessor();
            Pose3dc pose = subLevel.logicalPose();

            for (PlotChunkHolder holder : List.copyOf(plot.getLoadedChunks())) {
                chunkCount++;
                for (GuidedShell shell : findGuidedShellsInChunk(plot, holder, accessor)) {
                    guidedShellCount++;
                    // The sublevel is recorded as guided even if the pose is rejected below, so
                    // its force-load ticket stays renewed.
                    guidedSubLevels.putIfAbsent(subLevel.getUniqueId(), subLevel);
                    ShellKey shellKey = new ShellKey(subLevel.getUniqueId(), shell.localPos());
                    // Marked seen before the pose check, so one implausible pose does not wipe the
                    // shell's remembered target.
                    seenShells.add(shellKey);
                    ShellPose shellPose = ShellPose.from(pose, accessor, shell.localPos(), shell.state());
                    if (!isShellPosePlausible(subLevel, shellPose)) {
                        rejectedPoseCount++;
                        continue;
                    }
                    Vec3 guidedVelocity = toVec3(handle.getLinearVelocity());
                    // Runs for every shell, including lost or jammed ones. Several shells on one
                    // sublevel share the start tick through computeIfAbsent.
                    boolean collisionDetonationArmed = updateCollisionDetonationArmState(subLevel.getUniqueId(), guidedVelocity, gameTime);
                    if (GUIDANCE_LOST_GUIDED_SUBLEVELS.contains(subLevel.getUniqueId())) {
                        continue;
                    }
                    Long jamDetonationTick = JAMMED_DETONATION_TICK_BY_GUIDED_SUBLEVEL.get(subLevel.getUniqueId());
                    // A jammed sublevel is only waited out until its tick arrives. Then its
                    // detonation is queued and every per-sublevel entry is cleared, so a surviving
                    // body would start fresh.
                    if (jamDetonationTick != null) {
                        if (gameTime >= jamDetonationTick) {
                            pendingDetonations.add(detonationRequest(accessor, shell));
                            JAMMED_DETONATION_TICK_BY_GUIDED_SUBLEVEL.remove(subLevel.getUniqueId());
                            DECOY_CONFUSION_BY_GUIDED_SUBLEVEL.remove(subLevel.getUniqueId());
                            COLLISION_ARM_START_TICK_BY_GUIDED_SUBLEVEL.remove(subLevel.getUniqueId());
                            GUIDANCE_LOST_GUIDED_SUBLEVELS.remove(subLevel.getUniqueId());
                        }
                        continue;
                    }
                    // Nothing happens for a shell without a target, not even collision detonation.
                    Optional<GuidanceTarget> target = resolveTarget(level, physicsSystem, container, subLevel, shell.fuzeStack(), shellPose.tip(), shellKey);
                    if (target.isEmpty()) {
                        continue;
                    }

                    GuidanceTarget guidanceTarget = target.get();
                    targetCount++;
                    // Only sublevel targets can receive the lock sound; entity or bare-position
                    // targets pass null.
                    playRwrLockIfPresent(level, guidanceTarget.subLevel());
                    // Collision is tested only once the arming delay has passed. A hit clears the
                    // shell's remembered target and all per-sublevel state.
                    if (collisionDetonationArmed && isColliding(level, container, subLevel, shellPose)) {
                        pendingDetonations.add(detonationRequest(accessor, shell));
                        REMEMBERED_TARGETS.remove(shellKey);
                        DECOY_CONFUSION_BY_GUIDED_SUBLEVEL.remove(subLevel.getUniqueId());
                        JAMMED_DETONATION_TICK_BY_GUIDED_SUBLEVEL.remove(subLevel.getUniqueId());
                        COLLISION_ARM_START_TICK_BY_GUIDED_SUBLEVEL.remove(subLevel.getUniqueId());
                        GUIDANCE_LOST_GUIDED_SUBLEVELS.remove(subLevel.getUniqueId());
                        continue;
                    }
                    // Returns true only on the tick confusion reaches the cap; that tick the shell
                    // is not steered.
                    if (applyDecoyConfusion(level, subLevel.getUniqueId(), shellKey, shellPose.tip(), guidanceTarget.subLevel())) {
                        continue;
                    }
                    // Each guided shell steers the same rigid body, so a sublevel carrying two
                    // shells gets two corrections per tick.
                    steerSubLevel(handle, subLevel.getMassTracker(), shellPose, guidanceTarget, timeStep);
                    steeredCount++;
                }
            }
        }

        // Detonations are scheduled after the scan so that no block is changed while the plots are
        // being iterated.
        scheduleDetonations(level, pendingDetonations);
        // Drops remembered targets of shells not seen this tick. This covers removed shells,
        // unloaded chunks and sublevels without a valid physics handle, which are skipped before
        // being recorded. Shells on another level's sublevels are left to that level's tick.
        REMEMBERED_TARGETS.keySet().removeIf(key -> !seenShells.contains(key) && !isHeldByOtherLevel(level, key.subLevelId()));
        updateGuidedForceLoadTickets(level, container, guidedSubLevels);
        logDebugCounters(level, subLevelCount, loadedCount, ticketCount, forceLoadedCount, chunkCount, guidedShellCount, rejectedPoseCount, targetCount, steeredCount, pendingDetonations.size());
    }

    /**
     * Empties every shared map and set, plus the virtual signals. The registration guard is kept,
     * so the dispenser hook stays in place.
     */
    static void clear() {
        REMEMBERED_TARGETS.clear();
        DECOY_CONFUSION_BY_GUIDED_SUBLEVEL.clear();
        JAMMED_DETONATION_TICK_BY_GUIDED_SUBLEVEL.clear();
        COLLISION_ARM_START_TICK_BY_GUIDED_SUBLEVEL.clear();
        GUIDANCE_LOST_GUIDED_SUBLEVELS.clear();
        ACTIVE_DECOYS.clear();
        FORCE_LOADED_GUIDED_SUBLEVELS.clear();
        NEXT_RWR_LOCK_SOUND_TICK_BY_TARGET.clear();
        NEXT_DEBUG_LOG_TICK_BY_DIMENSION.clear();
        VirtualRedstoneSignals.clear();
    }

    /**
     * Renews the ticket every tick for each sublevel that holds a guided shell. It releases the
     * ticket once a sublevel no longer does. Ids of another level's sublevels are left to that
     * level, and ids whose sublevel can no longer be found are only forgotten.
     */
    private static void updateGuidedForceLoadTickets(ServerLevel level, ServerSubLevelContainer container, Map<UUID, ServerSubLevel> guidedSubLevels) {
        for (ServerSubLevel subLevel : guidedSubLevels.values()) {
            // Re-added every tick for each sublevel holding a shell.
            container.addForceLoadTicket(subLevel, GUIDED_SHELL_FORCE_LOAD_TICKET, Unit.INSTANCE);
            FORCE_LOADED_GUIDED_SUBLEVELS.add(subLevel.getUniqueId());
        }

        // Ids still guided, or owned by another level, are kept. Any other id has its ticket
        // removed if the sublevel still exists here, and is dropped from the set in every case.
        FORCE_LOADED_GUIDED_SUBLEVELS.removeIf(subLevelId -> {
            if (guidedSubLevels.containsKey(subLevelId) || isHeldByOtherLevel(level, subLevelId)) {
                return false;
            }

            ServerSubLevel staleSubLevel = findSubLevel(container, subLevelId);
            if (staleSubLevel != null) {
                container.removeForceLoadTicket(staleSubLevel, GUIDED_SHELL_FORCE_LOAD_TICKET, Unit.INSTANCE);
            }
            return true;
        });
    }

    private static void logDebugCounters(
            ServerLevel level,
            int subLevels,
            int loadedCount,
            int tickets,
            int forceLoaded,
            int chunks,
            int guidedShells,
            int rejectedPoses,
            int targets,
            int steered,
            int detonations
    ) {
        // Everything below, including the throttle map, is touched only while guidance debugging
        // is on.
        if (!Config.debugGuidance) {
            return;
        }

        ResourceLocation dimension = level.dimension().location();
        long gameTime = level.getGameTime();
        long nextDebugLogTick = NEXT_DEBUG_LOG_TICK_BY_DIMENSION.getOrDefault(dimension, 0L);
        if (gameTime < nextDebugLogTick) {
            return;
        }

        // The next log for this dimension is allowed 40 game ticks later.
        NEXT_DEBUG_LOG_TICK_BY_DIMENSION.put(dimension, gameTime + 40L);
        Sable_direction.LOGGER.info(
                "[Sable Better Guidance] guidance tick: dim={}, sublevels={}, loadedCount={}, tickets={}, forceLoaded={}, loadedChunks={}, guidedShells={}, rejectedPoses={}, targets={}, steered={}, detonations={}",
                dimension,
                subLevels,
                loadedCount,
                tickets,
                forceLoaded,
                chunks,
                guidedShells,
                rejectedPoses,
                targets,
                steered,
                detonations
        );
    }

    /**
     * Second decoy detection path: an iron nugget item entity appearing near the front of a
     * sublevel dispenser. If both this and the dispenser hook fire for the same nugget, addDecoy
     * drops the second as a duplicate.
     */
    static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ItemEntity itemEntity)) {
            return;
        }

        if (itemEntity.getItem().getItem() != Items.IRON_NUGGET) {
            return;
        }

        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        Optional<DispensedDecoy> dispensedDecoy = findDispensedDecoy(container, itemEntity.position());
        if (dispensedDecoy.isEmpty()) {
            return;
        }

        addDecoy(level, dispensedDecoy.get());
    }

    /**
     * Called from the wrapped dispenser behaviour; source.pos() is matched against plot positions
     * in findDispensedDecoy.
     */
    private static void registerIronNuggetDecoy(BlockSource source) {
        ServerLevel level = source.level();
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        Optional<DispensedDecoy> dispensedDecoy = findDispensedDecoy(container, source.pos(), source.state());
        if (dispensedDecoy.isEmpty()) {
            if (Config.debugGuidance) {
                Sable_direction.LOGGER.info("[Sable Better Guidance] iron nugget dispenser fired at {}, but no matching sublevel dispenser was found", source.pos());
            }
            return;
        }

        addDecoy(level, dispensedDecoy.get());
    }

    /**
     * A decoy counts as a duplicate when it comes from the same sublevel, lies within 1 block, and
     * expires no earlier than gameTime + 59. For example, a decoy added at tick 100 expires at
     * 160. A repeat at tick 101 checks 160 >= 160 and is dropped, while one at tick 102 checks 160
     * >= 161 and is accepted.
     */
    private static void addDecoy(ServerLevel level, DispensedDecoy decoy) {
        long gameTime = level.getGameTime();
        boolean duplicate = ACTIVE_DECOYS.stream().anyMatch(existing ->
                existing.sourceSubLevelId().equals(decoy.sourceSubLevelId())
                        && existing.position().distanceToSqr(decoy.position()) <= 1.0D
                        && existing.expiresAtGameTime() >= gameTime + DECOY_LIFETIME_TICKS - 1L
        );
        if (duplicate) {
            return;
        }
        level.sendParticles(ParticleTypes.GUST, decoy.position().x, decoy.position().y, decoy.position().z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        // Each decoy starts with an empty set, so it can confuse each guided sublevel once.
        ACTIVE_DECOYS.add(new DecoyNugget(decoy.sourceSubLevelId(), decoy.position(), gameTime + DECOY_LIFETIME_TICKS, new HashSet<>()));
        if (Config.debugGuidance) {
            Sable_direction.LOGGER.info("[Sable Better Guidance] registered iron nugget decoy from sublevel {} at {}", decoy.sourceSubLevelId(), decoy.position());
        }
    }

    /**
     * Tries several readings of the dispenser position, and the first hit wins. These are a
     * block-entity storage position equal to it, the plot-centred local position equal to it, and
     * the position used directly as a local position holding the same block. If none match, it
     * takes the nearest same-block dispenser within 12 blocks of the position's centre.
     */
    private static Optional<DispensedDecoy> findDispensedDecoy(ServerSubLevelContainer container, BlockPos sourcePos, BlockState sourceState) {
        for (ServerSubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
            LevelPlot plot = subLevel.getPlot();
            EmbeddedPlotLevelAccessor accessor = plot.getEmbeddedLevelAccessor();
            BlockPos centerBlock = plot.getCenterBlock();

            for (PlotChunkHolder holder : List.copyOf(plot.getLoadedChunks())) {
                LevelChunk chunk = holder.getChunk();
                if (chunk == null) {
                    continue;
                }

                for (BlockPos storagePos : List.copyOf(chunk.getBlockEntitiesPos())) {
                    if (storagePos.equals(sourcePos)) {
                        Optional<Vec3> decoyPosition = dispensedParticlePosition(subLevel, accessor, storagePos.subtract(centerBlock).immutable(), null);
                        if (decoyPosition.isPresent()) {
                            return Optional.of(new DispensedDecoy(subLevel.getUniqueId(), decoyPosition.get()));
                        }
                    }

                    BlockPos centeredLocalPos = storagePos.subtract(centerBlock).immutable();
                    if (centeredLocalPos.equals(sourcePos)) {
                        Optional<Vec3> decoyPosition = dispensedParticlePosition(subLevel, accessor, centeredLocalPos, null);
                        if (decoyPosition.isPresent()) {
                            return Optional.of(new DispensedDecoy(subLevel.getUniqueId(), decoyPosition.get()));
                        }
                    }
                }
            }

            Optional<Vec3> directPosition = dispensedParticlePosition(subLevel, accessor, sourcePos.immutable(), null);
            // The direct reading also requires the same block as the dispenser that fired, so an
            // unrelated dispenser at the same local coordinates elsewhere does not match.
            if (directPosition.isPresent() && accessor.getBlockState(sourcePos).getBlock() == sourceState.getBlock()) {
                return Optional.of(new DispensedDecoy(subLevel.getUniqueId(), directPosition.get()));
            }
        }

        return findNearestDispensedDecoy(container, sourcePos.getCenter(), sourceState, DISPENSER_SOURCE_MATCH_DISTANCE);
    }

    /**
     * Returns the first dispenser, not the nearest, whose dispense point lies within 8 blocks of
     * the item. Each block entity is tried under its plot-centred position and, if different, its
     * raw storage position.
     */
    private static Optional<DispensedDecoy> findDispensedDecoy(ServerSubLevelContainer container, Vec3 itemPosition) {
        for (ServerSubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
            LevelPlot plot = subLevel.getPlot();
            EmbeddedPlotLevelAccessor accessor = plot.getEmbeddedLevelAccessor();
            BlockPos centerBlock = plot.getCenterBlock();

            for (PlotChunkHolder holder : List.copyOf(plot.getLoadedChunks())) {
                LevelChunk chunk = holder.getChunk();
                if (chunk == null) {
                    continue;
                }

                for (BlockPos storagePos : List.copyOf(chunk.getBlockEntitiesPos())) {
                    BlockPos centeredLocalPos = storagePos.subtract(centerBlock).immutable();
                    Optional<Vec3> centeredPosition = dispensedParticlePosition(subLevel, accessor, centeredLocalPos, itemPosition);
                    if (centeredPosition.isPresent()) {
                        return Optional.of(new DispensedDecoy(subLevel.getUniqueId(), centeredPosition.get()));
                    }

                    if (!centeredLocalPos.equals(storagePos)) {
                        Optional<Vec3> storagePosition = dispensedParticlePosition(subLevel, accessor, storagePos.immutable(), itemPosition);
                        if (storagePosition.isPresent()) {
                            return Optional.of(new DispensedDecoy(subLevel.getUniqueId(), storagePosition.get()));
                        }
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * The best squared distance starts at the limit, so nothing farther than maxDistance can win.
     * An equal distance found later replaces the earlier one.
     */
    private static Optional<DispensedDecoy> findNearestDispensedDecoy(ServerSubLevelContainer container, Vec3 sourceWorldPos, BlockState sourceState, double maxDistance) {
        DispensedDecoy nearest = null;
        double nearestDistanceSq = maxDistance * maxDistance;

        for (ServerSubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
            LevelPlot plot = subLevel.getPlot();
            EmbeddedPlotLevelAccessor accessor = plot.getEmbeddedLevelAccessor();
            BlockPos centerBlock = plot.getCenterBlock();

            for (PlotChunkHolder holder : List.copyOf(plot.getLoadedChunks())) {
                LevelChunk chunk = holder.getChunk();
                if (chunk == null) {
                    continue;
                }

                for (BlockPos storagePos : List.copyOf(chunk.getBlockEntitiesPos())) {
                    List<BlockPos> candidatePositions = new ArrayList<>();
                    candidatePositions.add(storagePos.subtract(centerBlock).immutable());
                    // The raw storage position is only tried when it differs from the centred one,
                    // so no position is tested twice.
                    if (!candidatePositions.getFirst().equals(storagePos)) {
                        candidatePositions.add(storagePos.immutable());
                    }

                    for (BlockPos localPos : candidatePositions) {
                        BlockState state = accessor.getBlockState(localPos);
                        if (!(state.getBlock() instanceof DispenserBlock) || state.getBlock() != sourceState.getBlock()) {
                            continue;
                        }

                        Vec3 dispenserWorldCenter = subLevel.logicalPose().transformPosition(localPos.getCenter());
                        double distanceSq = dispenserWorldCenter.distanceToSqr(sourceWorldPos);
                        if (distanceSq > nearestDistanceSq) {
                            continue;
                        }

                        Optional<Vec3> decoyPosition = dispensedParticlePosition(subLevel, accessor, localPos, null);
                        if (decoyPosition.isEmpty()) {
                            continue;
                        }

                        nearestDistanceSq = distanceSq;
                        nearest = new DispensedDecoy(subLevel.getUniqueId(), decoyPosition.get());
                    }
                }
            }
        }

        return Optional.ofNullable(nearest);
    }

    /**
     * The dispense point is the centre of the block the dispenser faces. For example, a dispenser
     * at local (2, 0, 0) facing east gives (3.5, 0.5, 0.5) before the pose transform. A non-null
     * itemPosition further requires the point to lie within 8 blocks of it.
     */
    private static Optional<Vec3> dispensedParticlePosition(ServerSubLevel subLevel, EmbeddedPlotLevelAccessor accessor, BlockPos localPos, Vec3 itemPosition) {
        BlockState state = accessor.getBlockState(localPos);
        if (!(state.getBlock() instanceof DispenserBlock)) {
            return Optional.empty();
        }

        Direction facing = state.getValue(DispenserBlock.FACING);
        Vec3 particleLocalPos = localPos.getCenter().add(new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ()).scale(DISPENSE_PARTICLE_OFFSET));
        Vec3 particleWorldPos = subLevel.logicalPose().transformPosition(particleLocalPos);
        // If the transformed point is far outside the sublevel's bounds, the fallback from the
        // body centre is used instead.
        if (!isPlausibleSubLevelWorldPosition(subLevel, particleWorldPos, DISPENSE_POSITION_SANITY_MARGIN)) {
            particleWorldPos = fallbackDispensedParticlePosition(subLevel, facing);
        }
        if (itemPosition != null && particleWorldPos.distanceToSqr(itemPosition) > DISPENSE_MATCH_DISTANCE * DISPENSE_MATCH_DISTANCE) {
            return Optional.empty();
        }
        return Optional.of(particleWorldPos);
    }

    /**
     * Goes one block from the sublevel's bounding-box centre along the dispenser's world facing. A
     * degenerate facing leaves just the centre.
     */
    private static Vec3 fallbackDispensedParticlePosition(ServerSubLevel subLevel, Direction facing) {
        Vec3 worldFacing = subLevel.logicalPose().transformNormal(new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ()));
        if (worldFacing.lengthSqr() < EPSILON) {
            worldFacing = Vec3.ZERO;
        } else {
            worldFacing = worldFacing.normalize().scale(DISPENSE_PARTICLE_OFFSET);
        }

        return centerOf(subLevel).add(worldFacing);
    }

    private static boolean isPlausibleSubLevelWorldPosition(ServerSubLevel subLevel, Vec3 position, double margin) {
        AABB bounds = new AABB(
                subLevel.boundingBox().minX(),
                subLevel.boundingBox().minY(),
                subLevel.boundingBox().minZ(),
                subLevel.boundingBox().maxX(),
                subLevel.boundingBox().maxY(),
                subLevel.boundingBox().maxZ()
        ).inflate(margin);
        return bounds.contains(position);
    }

    /**
     * Only decoys dispensed by the target sublevel itself count, and each one once per guided
     * sublevel. Each counting decoy adds the configured percentage, capped at 100. With 25 per
     * nugget, the fourth effective decoy reaches 100. Several decoys can count in the same tick.
     */
    private static boolean applyDecoyConfusion(ServerLevel level, UUID guidedSubLevelId, ShellKey shellKey, Vec3 shellTip, ServerSubLevel targetSubLevel) {
        if (targetSubLevel == null || ACTIVE_DECOYS.isEmpty()) {
            return false;
        }

        UUID targetId = targetSubLevel.getUniqueId();
        Vec3 targetCenter = centerOf(targetSubLevel);
        for (DecoyNugget decoy : ACTIVE_DECOYS) {
            if (!decoy.sourceSubLevelId().equals(targetId) || decoy.appliedGuidedSubLevels().contains(guidedSubLevelId)) {
                continue;
            }

            if (!isEffectiveDecoy(shellTip, targetCenter, decoy.position())) {
                continue;
            }

            // Recorded before the cap check, so this decoy cannot count again for this guided
            // sublevel even after its confusion is reset.
            decoy.appliedGuidedSubLevels().add(guidedSubLevelId);
            double confusion = Math.min(
                    DECOY_MAX_CONFUSION,
                    DECOY_CONFUSION_BY_GUIDED_SUBLEVEL.getOrDefault(guidedSubLevelId, 0.0D) + Config.decoyConfusionPerNuggetPercent
            );
            DECOY_CONFUSION_BY_GUIDED_SUBLEVEL.put(guidedSubLevelId, confusion);
            if (Config.debugGuidance) {
                Sable_direction.LOGGER.info("[Sable Better Guidance] decoy confused guided sublevel {} via shell {} to {}%", guidedSubLevelId, shellKey, confusion);
            }
            // At the cap, the shell's target and the confusion are reset. The sublevel then either
            // gets a detonation tick 60 ticks ahead or is marked lost for good, depending on the
            // config.
            if (confusion >= DECOY_MAX_CONFUSION) {
                REMEMBERED_TARGETS.remove(shellKey);
                DECOY_CONFUSION_BY_GUIDED_SUBLEVEL.remove(guidedSubLevelId);
                if (Config.detonateAfterGuidanceLoss) {
                    JAMMED_DETONATION_TICK_BY_GUIDED_SUBLEVEL.put(guidedSubLevelId, level.getGameTime() + DECOY_JAM_DETONATION_DELAY_TICKS);
                    if (Config.debugGuidance) {
                        Sable_direction.LOGGER.info("[Sable Better Guidance] guided sublevel {} lost guidance due to decoys and will detonate in {} ticks", guidedSubLevelId, DECOY_JAM_DETONATION_DELAY_TICKS);
                    }
                } else {
                    GUIDANCE_LOST_GUIDED_SUBLEVELS.add(guidedSubLevelId);
                    if (Config.debugGuidance) {
                        Sable_direction.LOGGER.info("[Sable Better Guidance] guided sublevel {} lost guidance due to decoys without scheduled detonation", guidedSubLevelId);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * The projection measures how far the decoy lies along the line from target to shell. A decoy
     * more than 2 blocks behind the target never counts, even within 64 blocks. For example, with
     * the shell 200 blocks east, a decoy 50 blocks west is rejected, while one 100 east and 30
     * north lies in the corridor and counts.
     */
    private static boolean isEffectiveDecoy(Vec3 shellTip, Vec3 targetCenter, Vec3 decoyPosition) {
        Vec3 targetToShell = shellTip.subtract(targetCenter);
        double shellDistance = targetToShell.length();
        if (shellDistance < EPSILON) {
            return false;
        }

        Vec3 targetToDecoy = decoyPosition.subtract(targetCenter);
        Vec3 targetToShellDirection = targetToShell.scale(1.0D / shellDistance);
        double projection = targetToDecoy.dot(targetToShellDirection);

        if (projection < -2.0D) {
            return false;
        }

        double decoyDistance = targetToDecoy.length();
        if (decoyDistance <= DECOY_NEAR_TARGET_DISTANCE) {
            return true;
        }

        if (projection < 0.0D || projection > shellDistance) {
            return false;
        }

        Vec3 closestPointOnLine = targetCenter.add(targetToShellDirection.scale(projection));
        return decoyPosition.distanceToSqr(closestPointOnLine) <= DECOY_BETWEEN_CORRIDOR_RADIUS * DECOY_BETWEEN_CORRIDOR_RADIUS;
    }

    /**
     * The throttle is stamped only when a sound is played, so a target without a receiver is
     * searched again every tick.
     */
    private static void playRwrLockIfPresent(ServerLevel level, ServerSubLevel targetSubLevel) {
        if (targetSubLevel == null) {
            return;
        }

        UUID targetId = targetSubLevel.getUniqueId();
        long gameTime = level.getGameTime();
        if (gameTime < NEXT_RWR_LOCK_SOUND_TICK_BY_TARGET.getOrDefault(targetId, 0L)) {
            return;
        }

        Optional<BlockPos> receiverPosition = findRadarWarningReceiverPosition(targetSubLevel);
        if (receiverPosition.isEmpty()) {
            if (Config.debugGuidance) {
                Sable_direction.LOGGER.info("[Sable Better Guidance] RWR lock requested for {}, but no radar_warning_receiver block entity was found", targetId);
            }
            return;
        }

        NEXT_RWR_LOCK_SOUND_TICK_BY_TARGET.put(targetId, gameTime + RWR_LOCK_SOUND_INTERVAL_TICKS);
        BlockPos pos = receiverPosition.get();
        // A null player means the sound is not excluded for anyone. It plays at the receiver's
        // world position at volume 3 and pitch 2.
        level.playSound(null, pos, ModSounds.RWR_LOCK.get(), SoundSource.BLOCKS, RWR_LOCK_SOUND_VOLUME, RWR_LOCK_SOUND_PITCH);
        if (Config.debugGuidance) {
            Sable_direction.LOGGER.info("[Sable Better Guidance] played custom RWR lock at {} for target {}", pos, targetId);
        }
    }

    /**
     * Returns the first receiver found. Each block entity is checked directly by type; failing
     * that, the block at the plot-centred and raw positions is checked by registry id.
     */
    private static Optional<BlockPos> findRadarWarningReceiverPosition(ServerSubLevel subLevel) {
        LevelPlot plot = subLevel.getPlot();
        BlockPos centerBlock = plot.getCenterBlock();
        for (PlotChunkHolder holder : List.copyOf(plot.getLoadedChunks())) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) {
                continue;
            }

            for (BlockPos storagePos : List.copyOf(chunk.getBlockEntitiesPos())) {
                BlockEntity blockEntity = chunk.getBlockEntity(storagePos);
                if (blockEntity instanceof RadarWarningReceiverBlockEntity receiver) {
                    return Optional.of(SableUtils.getWorldPos(receiver));
                }

                BlockPos centeredLocalPos = storagePos.subtract(centerBlock).immutable();
                Optional<BlockPos> centeredPosition = radarWarningReceiverPosition(subLevel, centeredLocalPos);
                if (centeredPosition.isPresent()) {
                    return centeredPosition;
                }

                if (!centeredLocalPos.equals(storagePos)) {
                    Optional<BlockPos> storagePosition = radarWarningReceiverPosition(subLevel, storagePos.immutable());
                    if (storagePosition.isPresent()) {
                        return storagePosition;
                    }
                }
            }
        }

        return Optional.empty();
    }

    private static Optional<BlockPos> radarWarningReceiverPosition(ServerSubLevel subLevel, BlockPos localPos) {
        BlockState state = subLevel.getPlot().getEmbeddedLevelAccessor().getBlockState(localPos);
        if (!RADAR_WARNING_RECEIVER_BLOCK_ID.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) {
            return Optional.empty();
        }

        // The local block centre is moved through the logical pose and floored to the containing
        // world block.
        return Optional.of(BlockPos.containing(subLevel.logicalPose().transformPosition(localPos.getCenter())));
    }

    private static Optional<GuidanceTarget> resolveTarget(
            ServerLevel level,
            SubLevelPhysicsSystem physicsSystem,
            ServerSubLevelContainer container,
            ServerSubLevel subLevel,
            ItemStack fuzeStack,
            Vec3 shellTip,
            ShellKey shellKey
    ) {
        // A remembered target takes precedence over the linked controller's live track.
        RememberedTarget rememberedTarget = REMEMBERED_TARGETS.get(shellKey);
        if (rememberedTarget != null) {
            return resolveRememberedTarget(level, physicsSystem, container, shellTip, shellKey, rememberedTarget);
        }

        // The linked controller position lives in the fuze's custom data under monitorPos; without
        // it the shell has no target.
        Optional<BlockPos> linkedControllerPos = readLinkedControllerPos(fuzeStack);
        if (linkedControllerPos.isPresent()) {
            NetworkFiltererBlockEntity filterer = findLinkedController(level, subLevel, linkedControllerPos.get());
            if (filterer != null) {
                RadarTrack activeTrack = filterer.activeTrackCache;
                if (activeTrack != null && activeTrack.getPosition() != null) {
                    GuidanceTarget liveGuidanceTarget = resolveLiveTarget(physicsSystem, container, activeTrack);
                    // Stored as a sublevel target only when the track id names a sublevel in this
                    // container. From the next tick on, this shell follows the stored target
                    // instead of the controller.
                    RememberedTarget liveTarget = new RememberedTarget(
                            activeTrack.getId(),
                            liveGuidanceTarget.position(),
                            liveGuidanceTarget.subLevel() != null
                    );
                    REMEMBERED_TARGETS.put(shellKey, liveTarget);
                    return Optional.of(liveGuidanceTarget);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Entity targets get their velocity from delta movement times 20, putting it on the same
     * per-second scale used for sublevel bodies. A non-UUID id keeps its last stored position with
     * zero velocity, so no lead is applied. An id that is neither a live entity nor a sublevel
     * here forgets the target.
     */
    private static Optional<GuidanceTarget> resolveRememberedTarget(
            ServerLevel level,
            SubLevelPhysicsSystem physicsSystem,
            ServerSubLevelContainer container,
            Vec3 shellTip,
            ShellKey shellKey,
            RememberedTarget rememberedTarget
    ) {
        Vec3 targetPosition = rememberedTarget.position();
        ServerSubLevel targetSubLevel = null;
        Vec3 targetVelocity = Vec3.ZERO;
        Vec3 targetDirection = Vec3.ZERO;
        Optional<UUID> targetId = parseUuid(rememberedTarget.id());
        if (targetId.isPresent()) {
            UUID uuid = targetId.get();
            // Sublevel targets skip the entity lookup entirely.
            Entity entity = rememberedTarget.subLevelTarget() ? null : level.getEntity(uuid);
            if (entity != null && !entity.isRemoved()) {
                targetPosition = entity.position();
                targetVelocity = entity.getDeltaMovement().scale(20.0D);
                targetDirection = directionOf(targetVelocity);
                REMEMBERED_TARGETS.put(shellKey, rememberedTarget.withPosition(targetPosition));
            } else {
                targetSubLevel = findSubLevel(container, uuid);
                if (targetSubLevel == null) {
                    REMEMBERED_TARGETS.remove(shellKey);
                    return Optional.empty();
                }

                GuidanceTarget subLevelTarget = guidanceTargetForSubLevel(physicsSystem, targetSubLevel);
                targetPosition = subLevelTarget.position();
                targetVelocity = subLevelTarget.velocity();
                targetDirection = subLevelTarget.direction();
                REMEMBERED_TARGETS.put(shellKey, rememberedTarget.withPosition(targetPosition));
            }
        }

        double maxDistanceSq = REMEMBERED_TARGET_MAX_DISTANCE * REMEMBERED_TARGET_MAX_DISTANCE;
        if (shellTip.distanceToSqr(targetPosition) > maxDistanceSq) {
            REMEMBERED_TARGETS.remove(shellKey);
            return Optional.empty();
        }

        return Optional.of(new GuidanceTarget(targetPosition, targetSubLevel, targetVelocity, targetDirection));
    }

    /**
     * Falls back to the track's raw position with zero velocity, so prediction returns that point
     * unchanged.
     */
    private static GuidanceTarget resolveLiveTarget(
            SubLevelPhysicsSystem physicsSystem,
            ServerSubLevelContainer container,
            RadarTrack activeTrack
    ) {
        Optional<UUID> targetId = parseUuid(activeTrack.getId());
        if (targetId.isPresent()) {
            ServerSubLevel targetSubLevel = findSubLevel(container, targetId.get());
            if (targetSubLevel != null) {
                return guidanceTargetForSubLevel(physicsSystem, targetSubLevel);
            }
        }

        return new GuidanceTarget(activeTrack.getPosition(), null, Vec3.ZERO, Vec3.ZERO);
    }

    /**
     * Null, blank or malformed ids all yield empty instead of throwing.
     */
    private static Optional<UUID> parseUuid(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }

        try {
            return Optional.of(UUID.fromString(id));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Linear scan over a snapshot of the sublevels; returns null when the id is not in this
     * container.
     */
    private static ServerSubLevel findSubLevel(ServerSubLevelContainer container, UUID uuid) {
        for (ServerSubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
            if (subLevel.getUniqueId().equals(uuid)) {
                return subLevel;
            }
        }

        return null;
    }

    /**
     * Each level ticks on its own over the shared maps, so it must not sweep out what belongs to
     * another level's sublevels.
     */
    private static boolean isHeldByOtherLevel(ServerLevel level, UUID subLevelId) {
        for (ServerLevel otherLevel : level.getServer().getAllLevels()) {
            ServerSubLevelContainer otherContainer = ServerSubLevelContainer.getContainer(otherLevel);
            if (otherLevel != level && otherContainer != null && findSubLevel(otherContainer, subLevelId) != null) {
                return true;
            }
        }

        return false;
    }

    private static Vec3 centerOf(ServerSubLevel subLevel) {
        Vector3d center = subLevel.boundingBox().center(new Vector3d());
        return new Vec3(center.x, center.y, center.z);
    }

    private static Vec3 guidancePointOf(ServerSubLevel subLevel) {
        return centerOf(subLevel).add(0.0D, SUBLEVEL_TARGET_WORLD_Y_OFFSET, 0.0D);
    }

    /**
     * Without a valid physics handle the velocity stays zero, so the target is treated as
     * stationary.
     */
    private static GuidanceTarget guidanceTargetForSubLevel(SubLevelPhysicsSystem physicsSystem, ServerSubLevel targetSubLevel) {
        Vec3 velocity = Vec3.ZERO;
        RigidBodyHandle targetHandle = physicsSystem.getPhysicsHandle(targetSubLevel);
        if (targetHandle != null && targetHandle.isValid()) {
            velocity = toVec3(targetHandle.getLinearVelocity());
        }

        return new GuidanceTarget(guidancePointOf(targetSubLevel), targetSubLevel, velocity, directionOf(velocity));
    }

    /**
     * Arming needs the speed to stay above 3 for the configured delay. For example, with a
     * 1-second delay and a shell first above 3 at tick 100, the check becomes true from tick 120.
     * A delay of 0 arms on the first fast tick.
     */
    private static boolean updateCollisionDetonationArmState(UUID guidedSubLevelId, Vec3 guidedVelocity, long gameTime) {
        if (guidedVelocity.length() <= COLLISION_DETONATION_ARM_SPEED) {
            COLLISION_ARM_START_TICK_BY_GUIDED_SUBLEVEL.remove(guidedSubLevelId);
            return false;
        }

        long armStartTick = COLLISION_ARM_START_TICK_BY_GUIDED_SUBLEVEL.computeIfAbsent(guidedSubLevelId, ignored -> gameTime);
        long armDelayTicks = Config.collisionDetonationArmDelaySeconds * 20L;
        return gameTime - armStartTick >= armDelayTicks;
    }

    private static Vec3 toVec3(Vector3dc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    private static Vec3 directionOf(Vec3 velocity) {
        if (velocity.lengthSqr() < EPSILON) {
            return Vec3.ZERO;
        }

        return velocity.normalize();
    }

    /**
     * Reads from a copy of the custom data tag, so the stack is not changed. A malformed position
     * yields empty.
     */
    private static Optional<BlockPos> readLinkedControllerPos(ItemStack fuzeStack) {
        CompoundTag tag = fuzeStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(TAG_MONITOR_POS)) {
            return Optional.empty();
        }

        return NbtUtils.readBlockPos(tag, TAG_MONITOR_POS);
    }

    /**
     * The world position is tried first, then the same coordinates inside the shell's own plot.
     */
    private static NetworkFiltererBlockEntity findLinkedController(ServerLevel level, ServerSubLevel subLevel, BlockPos linkedPos) {
        BlockEntity worldBlockEntity = level.getBlockEntity(linkedPos);
        if (worldBlockEntity instanceof NetworkFiltererBlockEntity filterer) {
            return filterer;
        }

        BlockEntity localBlockEntity = subLevel.getPlot().getEmbeddedLevelAccessor().getBlockEntity(linkedPos);
        if (localBlockEntity instanceof NetworkFiltererBlockEntity filterer) {
            return filterer;
        }

        return null;
    }

    /**
     * Compares the shell's world bounds, padded by 3 blocks, against the owner's bounding box. A
     * mismatch means the transformed pose disagrees with where the body is.
     */
    private static boolean isShellPosePlausible(ServerSubLevel owner, ShellPose shellPose) {
        AABB bounds = shellPose.globalBounds().inflate(SHELL_POSE_VALIDATION_MARGIN);
        return owner.boundingBox().intersects(bounds);
    }

    /**
     * Three checks apply: a colliding world block inside the padded shell bounds, skipping
     * unloaded chunks; a colliding block of another sublevel; or the unpadded shell bounds coming
     * within the margin of another sublevel's bounding box, which counts even without blocks
     * there.
     */
    private static boolean isColliding(ServerLevel level, ServerSubLevelContainer container, ServerSubLevel owner, ShellPose shellPose) {
        AABB shellBounds = shellPose.globalBounds().inflate(SHELL_COLLISION_MARGIN);

        // Corners are floored to block coordinates; for example, a minimum of 10.98 starts the
        // scan at block 10.
        for (BlockPos worldPos : BlockPos.betweenClosed(
                (int) Math.floor(shellBounds.minX),
                (int) Math.floor(shellBounds.minY),
                (int) Math.floor(shellBounds.minZ),
                (int) Math.floor(shellBounds.maxX),
                (int) Math.floor(shellBounds.maxY),
                (int) Math.floor(shellBounds.maxZ)
        )) {
            if (!level.hasChunkAt(worldPos)) {
                continue;
            }

            BlockState worldState = level.getBlockState(worldPos);
            if (!worldState.getCollisionShape(level, worldPos).isEmpty()) {
                return true;
            }
        }

        for (ServerSubLevel other : List.copyOf(container.getAllSubLevels())) {
            if (other == owner || !isNearSubLevelBounds(other, shellBounds, SHELL_COLLISION_MARGIN)) {
                continue;
            }

            if (intersectsSubLevelBlocks(other, shellBounds)) {
                return true;
            }

            if (isNearSubLevelBounds(other, shellPose.globalBounds(), SHELL_COLLISION_MARGIN)) {
                return true;
            }
        }

        return false;
    }

    private static void scheduleDetonations(ServerLevel level, List<DetonationRequest> pendingDetonations) {
        if (pendingDetonations.isEmpty()) {
            return;
        }

        // Detonation runs on the next server tick. The redstone pulse is emitted right away, so
        // neighbours see the signal first.
        int tick = level.getServer().getTickCount() + 1;
        for (DetonationRequest request : pendingDetonations) {
            emitPreDetonationRedstonePulse(level, request);
            level.getServer().tell(new TickTask(tick, () -> detonateIfStillPresent(level, request.shellPos())));
        }
    }

    /**
     * storagePos is where the block lives in the level, and it is used for the detonation.
     * localPos addresses the same shell through the plot accessor.
     */
    private static DetonationRequest detonationRequest(EmbeddedPlotLevelAccessor accessor, GuidedShell shell) {
        Direction tipDirection = shell.state().getValue(FuzedProjectileBlock.FACING);
        return new DetonationRequest(
                shell.storagePos(),
                new RedstonePulse(accessor, shell.localPos(), shell.storagePos(), tipDirection)
        );
    }

    /**
     * The pulse covers the five sides other than the tip. Each side registers signals that expire
     * 4 ticks later, for the shell and its neighbour, in both accessor and level coordinates. Each
     * neighbour is then re-set to its current state and level neighbours are notified.
     */
    private static void emitPreDetonationRedstonePulse(ServerLevel level, DetonationRequest request) {
        if (!Config.emitRedstoneBeforeDetonation) {
            return;
        }

        RedstonePulse pulse = request.redstonePulse();
        EmbeddedPlotLevelAccessor accessor = pulse.accessor();
        BlockState state = accessor.getBlockState(pulse.localPos());
        for (Direction direction : Direction.values()) {
            if (direction == pulse.tipDirection()) {
                continue;
            }

            long expiresAt = level.getGameTime() + 4L;
            // The neighbour on this side reads the shell in the direction from itself to the shell.
            VirtualRedstoneSignals.add(accessor, pulse.localPos(), direction.getOpposite(), expiresAt);
            VirtualRedstoneSignals.add(accessor, pulse.localPos().relative(direction), direction.getOpposite(), expiresAt);
            VirtualRedstoneSignals.add(level, pulse.storagePos(), direction.getOpposite(), expiresAt);
            VirtualRedstoneSignals.add(level, pulse.storagePos().relative(direction), direction.getOpposite(), expiresAt);
            BlockPos neighborPos = pulse.localPos().relative(direction);
            accessor.setBlock(neighborPos, accessor.getBlockState(neighborPos), 3, 512);
            level.updateNeighborsAt(pulse.storagePos().relative(direction), state.getBlock());
        }

        // After the sides, the shell block itself is re-set and its level neighbours are notified.
        accessor.setBlock(pulse.localPos(), state, 3, 512);
        level.updateNeighborsAt(pulse.storagePos(), state.getBlock());
        if (Config.debugGuidance) {
            Sable_direction.LOGGER.info("[Sable Better Guidance] emitted pre-detonation redstone pulse at {} on every side except {}", pulse.localPos(), pulse.tipDirection());
        }
    }

    /**
     * A chunk block entity of fuzed type is tried under its plot-centred position and, if
     * different, its raw storage position, so one block can yield two entries. Other positions are
     * checked through the accessor, using the storage position as a local position.
     */
    private static List<GuidedShell> findGuidedShellsInChunk(LevelPlot plot, PlotChunkHolder holder, EmbeddedPlotLevelAccessor accessor) {
        List<GuidedShell> shells = new ArrayList<>();
        LevelChunk chunk = holder.getChunk();
        if (chunk == null) {
            return shells;
        }

        BlockPos centerBlock = plot.getCenterBlock();
        for (BlockPos storagePos : List.copyOf(chunk.getBlockEntitiesPos())) {
            BlockEntity blockEntity = chunk.getBlockEntity(storagePos);
            if (blockEntity instanceof FuzedBlockEntity fuzedBlockEntity) {
                BlockState state = chunk.getBlockState(storagePos);
                BlockPos centeredLocalPos = storagePos.subtract(centerBlock).immutable();
                tryAddGuidedShell(shells, centeredLocalPos, storagePos.immutable(), state, fuzedBlockEntity);
                if (!centeredLocalPos.equals(storagePos)) {
                    tryAddGuidedShell(shells, storagePos.immutable(), storagePos.immutable(), state, fuzedBlockEntity);
                }
                continue;
            }

            BlockPos localPos = storagePos.immutable();
            BlockState state = accessor.getBlockState(localPos);
            if (!(state.getBlock() instanceof SimpleShellBlock<?> shellBlock)) {
                continue;
            }

            if (!(accessor.getBlockEntity(localPos) instanceof FuzedBlockEntity fuzedBlockEntity)) {
                continue;
            }

            ItemStack fuzeStack = fuzedBlockEntity.getFuze();
            if (!(fuzeStack.getItem() instanceof GuidedFuzeItem)) {
                continue;
            }

            shells.add(new GuidedShell(localPos, storagePos.immutable(), state, shellBlock, fuzeStack));
        }

        return shells;
    }

    private static void tryAddGuidedShell(List<GuidedShell> shells, BlockPos localPos, BlockPos storagePos, BlockState state, FuzedBlockEntity fuzedBlockEntity) {
        if (!(state.getBlock() instanceof SimpleShellBlock<?> shellBlock)) {
            return;
        }

        ItemStack fuzeStack = fuzedBlockEntity.getFuze();
        if (!(fuzeStack.getItem() instanceof GuidedFuzeItem)) {
            return;
        }

        shells.add(new GuidedShell(localPos, storagePos, state, shellBlock, fuzeStack));
    }

    /**
     * The shell may have been moved or destroyed during the tick that passed, so the chunk and
     * block are checked again. The facing comes from the current state.
     */
    private static void detonateIfStillPresent(ServerLevel level, BlockPos shellPos) {
        if (!level.hasChunkAt(shellPos)) {
            return;
        }

        BlockState currentState = level.getBlockState(shellPos);
        if (!(currentState.getBlock() instanceof FuzedProjectileBlock<?, ?> shellBlock)) {
            return;
        }

        shellBlock.detonateProjectileOnTheSpot(
                level,
                shellPos,
                currentState,
                currentState.getValue(FuzedProjectileBlock.FACING)
        );
    }

    /**
     * The world-space shell bounds are taken into the other body's local frame through the inverse
     * pose and padded, then every block in that box is tested for a collision shape.
     */
    private static boolean intersectsSubLevelBlocks(ServerSubLevel subLevel, AABB globalBounds) {
        EmbeddedPlotLevelAccessor otherAccessor = subLevel.getPlot().getEmbeddedLevelAccessor();
        BoundingBox3d localBounds = new BoundingBox3d(globalBounds)
                .transformInverse(subLevel.logicalPose())
                .expand(SHELL_COLLISION_MARGIN);
        AABB localAabb = localBounds.toMojang();

        for (BlockPos localPos : BlockPos.betweenClosed(
                (int) Math.floor(localAabb.minX),
                (int) Math.floor(localAabb.minY),
                (int) Math.floor(localAabb.minZ),
                (int) Math.floor(localAabb.maxX),
                (int) Math.floor(localAabb.maxY),
                (int) Math.floor(localAabb.maxZ)
        )) {
            BlockState otherState = otherAccessor.getBlockState(localPos);
            if (!otherState.getCollisionShape(otherAccessor, localPos).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The per-axis gaps give the Euclidean distance between the boxes. For example, a gap of 0.01
     * on x alone gives 0.0001 <= 0.0004, which counts as near.
     */
    private static boolean isNearSubLevelBounds(ServerSubLevel subLevel, AABB shellBounds, double margin) {
        double dx = separatedDistance(shellBounds.minX, shellBounds.maxX, subLevel.boundingBox().minX(), subLevel.boundingBox().maxX());
        double dy = separatedDistance(shellBounds.minY, shellBounds.maxY, subLevel.boundingBox().minY(), subLevel.boundingBox().maxY());
        double dz = separatedDistance(shellBounds.minZ, shellBounds.maxZ, subLevel.boundingBox().minZ(), subLevel.boundingBox().maxZ());
        return dx * dx + dy * dy + dz * dz <= margin * margin;
    }

    /**
     * Overlapping intervals give 0.
     */
    private static double separatedDistance(double minA, double maxA, double minB, double maxB) {
        if (maxA < minB) {
            return minB - maxA;
        }
        if (maxB < minA) {
            return minA - maxB;
        }
        return 0.0D;
    }

    /**
     * Aims at a predicted, drop-compensated point. Nothing happens when the shell sits on the
     * target or the aim lies 90 degrees or more off the nose. When already aligned, only wobble
     * damping runs.
     */
    private static void steerSubLevel(RigidBodyHandle handle, MassData massData, ShellPose shellPose, GuidanceTarget guidanceTarget, double timeStep) {
        Vec3 shellTip = shellPose.tip();
        Vec3 linearVelocityVec = toVec3(handle.getLinearVelocity());
        Vec3 angularVelocityVec = toVec3(handle.getAngularVelocity());

        Vec3 target = predictedGuidancePoint(shellTip, linearVelocityVec, guidanceTarget);
        Vec3 rawTargetVector = target.subtract(shellTip);
        double targetDistance = rawTargetVector.length();
        if (targetDistance < EPSILON) {
            return;
        }

        Vec3 aimPoint = compensateDropAim(shellTip, target, rawTargetVector, targetDistance, linearVelocityVec);
        Vec3 targetVector = aimPoint.subtract(shellTip);
        Vec3 forward = shellPose.forward().normalize();
        Vec3 desired = targetVector.normalize();
        double dot = clamp(forward.dot(desired), -1.0D, 1.0D);
        if (dot <= 0.0D) {
            return;
        }

        double angle = Math.acos(dot);
        if (angle < EPSILON) {
            stabilizeHighSpeedGuidance(handle, linearVelocityVec, angularVelocityVec, Vec3.ZERO, timeStep);
            return;
        }

        Vec3 lateralCorrection = desired.subtract(forward.scale(dot));
        if (lateralCorrection.lengthSqr() < EPSILON) {
            stabilizeHighSpeedGuidance(handle, linearVelocityVec, angularVelocityVec, Vec3.ZERO, timeStep);
            return;
        }

        lateralCorrection = lateralCorrection.normalize();
        // Configured strength is a percentage; the resulting turn rate is further scaled by mass,
        // shell leverage, speed and target distance.
        double normalizedStrength = Config.guidanceStrength / 100.0D;
        // Mass below 1 is raised to 1. The time step is normalised to 0.05, so a step of 0.025
        // halves the turn.
        double mass = Math.max(1.0D, massData.getMass());
        double timeScale = timeStep > EPSILON ? timeStep / 0.05D : 1.0D;
        double angleFactor = angle / Math.PI;
        double linearSpeed = linearVelocityVec.length();
        double highSpeedStability = highSpeedStability(linearSpeed);
        // Turn authority falls from 1 at speed 30 to 0.45 at speed 120 and above.
        double highSpeedTurnAuthority = 1.0D - 0.55D * highSpeedStability;
        double closeTargetAuthority = targetDistance < CLOSE_TARGET_GUIDANCE_DISTANCE ? CLOSE_TARGET_GUIDANCE_MULTIPLIER : 1.0D;
        double massResistance = clamp(
                1.0D / (1.0D + Math.pow(mass / MASS_GUIDANCE_REFERENCE, 0.35D)),
                MIN_MASS_GUIDANCE_FACTOR,
                1.0D
        );
        Vec3 localTip = shellPose.localTip();
        Vector3dc centerOfMass = massData.getCenterOfMass();
        Vec3 shellArm = new Vec3(
                localTip.x - centerOfMass.x(),
                localTip.y - centerOfMass.y(),
                localTip.z - centerOfMass.z()
        );
        double shellLeverage = clamp(shellArm.length() / SHELL_PULL_REFERENCE_LEVER, 0.25D, 2.0D);

        Vec3 alignmentAxis = forward.cross(desired);
        if (alignmentAxis.lengthSqr() > EPSILON) {
            alignmentAxis = alignmentAxis.normalize();
            // For example, full strength gives a base of 120, and a 90-degree error halves it.
            // Mass 12000 halves it again, with leverage, speed, distance and time scale all at 1,
            // giving turnRate 30. Strength 50 gives a base of about 0.8 + 119.2 * 0.308 = 37.5.
            double turnRate = (MIN_ANGULAR_TURN + (MAX_ANGULAR_TURN - MIN_ANGULAR_TURN) * Math.pow(normalizedStrength, 1.7D))
                    * angleFactor
                    * massResistance
                    * shellLeverage
                    * highSpeedTurnAuthority
                    * closeTargetAuthority
                    * timeScale;
            double angularAlongAxis = angularVelocityVec.dot(alignmentAxis);
            // Only the shortfall against turnRate is added, capped at plus or minus turnRate. With
            // turnRate 30, a spin of 10 adds 20, a spin of 50 removes 20, and a spin of -40 adds
            // just 30.
            double angularDelta = clamp(turnRate - angularAlongAxis, -turnRate, turnRate);
            if (Math.abs(angularDelta) > EPSILON) {
                Vec3 angularAssist = alignmentAxis.scale(angularDelta);
                // A zero linear part is passed, so only the angular velocity is adjusted.
                handle.addLinearAndAngularVelocity(new Vector3d(), new Vector3d(angularAssist.x, angularAssist.y, angularAssist.z));
            }

            if (Math.abs(angularAlongAxis) > Math.max(turnRate, MAX_GUIDANCE_ANGULAR_SPEED)) {
                // The impulse is limited to 12% of the spin and to half the turn rate. For
                // example, a spin of 200 with turnRate 30 gives min(24, 15) = 15.
                double dampingFactor = Math.min(Math.abs(angularAlongAxis) * 0.12D, turnRate * 0.5D);
                if (dampingFactor > EPSILON) {
                    handle.applyAngularImpulse(new Vector3d(
                            -alignmentAxis.x * dampingFactor * Math.signum(angularAlongAxis),
                            -alignmentAxis.y * dampingFactor * Math.signum(angularAlongAxis),
                            -alignmentAxis.z * dampingFactor * Math.signum(angularAlongAxis)
                    ));
                }
            }

            // The turn axis is protected, so damping removes only spin off that axis.
            stabilizeHighSpeedGuidance(handle, linearVelocityVec, angularVelocityVec, alignmentAxis, timeStep);
        }
    }

    /**
     * Lead time is the distance divided by the closing speed, capped at 10 s. For example, a
     * target 600 away crossing at 20 while the shell closes at 100 gives 6 s, so the aim moves 120
     * blocks along the target's velocity.
     */
    private static Vec3 predictedGuidancePoint(Vec3 shellTip, Vec3 guidedVelocity, GuidanceTarget guidanceTarget) {
        Vec3 targetPosition = guidanceTarget.position();
        Vec3 targetVelocity = guidanceTarget.velocity();
        if (targetVelocity.lengthSqr() < EPSILON) {
            return targetPosition;
        }

        Vec3 toTarget = targetPosition.subtract(shellTip);
        double distance = toTarget.length();
        if (distance < EPSILON) {
            return targetPosition;
        }

        Vec3 lineToTarget = toTarget.scale(1.0D / distance);
        Vec3 relativeVelocity = guidedVelocity.subtract(targetVelocity);
        double closingSpeed = relativeVelocity.dot(lineToTarget);
        double guidedSpeed = guidedVelocity.length();
        // A closing speed below 20% of the shell's speed, such as when chasing a faster target, is
        // replaced by the larger of 35% of the shell's speed and 25% of the target's speed. This
        // keeps the lead finite.
        if (closingSpeed < guidedSpeed * 0.2D) {
            closingSpeed = Math.max(guidedSpeed * 0.35D, targetVelocity.length() * 0.25D);
        }

        if (closingSpeed < EPSILON) {
            return targetPosition;
        }

        double leadTime = clamp(distance / closingSpeed, 0.0D, TARGET_PREDICTION_MAX_LEAD_TIME);
        return targetPosition.add(targetVelocity.scale(leadTime));
    }

    /**
     * For example, at speed 120 closing straight on a point 600 away, t = 5 s and the aim rises
     * 0.5 * 6 * 25 = 75 blocks. At speed 75 the lift halves, and at 30 or below there is none. The
     * close fade only matters within the last block.
     */
    private static Vec3 compensateDropAim(Vec3 shellTip, Vec3 target, Vec3 targetVector, double targetDistance, Vec3 linearVelocity) {
        double speed = linearVelocity.length();
        double speedFactor = clamp((speed - DROP_COMPENSATION_MIN_SPEED) / (DROP_COMPENSATION_FULL_SPEED - DROP_COMPENSATION_MIN_SPEED), 0.0D, 1.0D);
        if (speedFactor <= 0.0D) {
            return target;
        }

        Vec3 lineToTarget = targetVector.scale(1.0D / targetDistance);
        double closingSpeed = linearVelocity.dot(lineToTarget);
        double effectiveSpeed = Math.max(closingSpeed, speed * 0.35D);
        if (effectiveSpeed < EPSILON) {
            return target;
        }

        double timeToTarget = clamp(targetDistance / effectiveSpeed, 0.0D, DROP_COMPENSATION_MAX_TIME);
        double closeFade = clamp(targetDistance / DROP_COMPENSATION_CLOSE_FADE_DISTANCE, 0.0D, 1.0D);
        double verticalOffset = 0.5D * DROP_COMPENSATION_ACCELERATION * timeToTarget * timeToTarget * speedFactor * closeFade;
        verticalOffset = clamp(verticalOffset, 0.0D, DROP_COMPENSATION_MAX_OFFSET);
        return target.add(0.0D, verticalOffset, 0.0D);
    }

    /**
     * Removes a fraction of the angular velocity, ramping from 0.18 to 0.62 with speed and capped
     * at 0.85. For example, at speed 75 with a 0.05 step the fraction is 0.4, so a wobble of 10
     * loses 4. A zero axis damps the whole spin.
     */
    private static void stabilizeHighSpeedGuidance(RigidBodyHandle handle, Vec3 linearVelocity, Vec3 angularVelocity, Vec3 protectedTurnAxis, double timeStep) {
        double stability = highSpeedStability(linearVelocity.length());
        if (stability <= 0.0D || angularVelocity.lengthSqr() < EPSILON) {
            return;
        }

        double timeScale = timeStep > EPSILON ? timeStep / 0.05D : 1.0D;
        double damping = clamp((HIGH_SPEED_MIN_WOBBLE_DAMPING + (HIGH_SPEED_MAX_WOBBLE_DAMPING - HIGH_SPEED_MIN_WOBBLE_DAMPING) * stability) * timeScale, 0.0D, 0.85D);
        Vec3 wobbleVelocity = angularVelocity;

        if (protectedTurnAxis.lengthSqr() > EPSILON) {
            Vec3 turnAxis = protectedTurnAxis.normalize();
            wobbleVelocity = angularVelocity.subtract(turnAxis.scale(angularVelocity.dot(turnAxis)));
        }

        if (wobbleVelocity.lengthSqr() < EPSILON) {
            return;
        }

        Vec3 dampingDelta = wobbleVelocity.scale(-damping);
        handle.addLinearAndAngularVelocity(new Vector3d(), new Vector3d(dampingDelta.x, dampingDelta.y, dampingDelta.z));
    }

    /**
     * Maps speed 30 to 0, 75 to 0.5 and 120 or more to 1.
     */
    private static double highSpeedStability(double linearSpeed) {
        return clamp((linearSpeed - HIGH_SPEED_STABILITY_THRESHOLD) / (HIGH_SPEED_STABILITY_FULL_SPEED - HIGH_SPEED_STABILITY_THRESHOLD), 0.0D, 1.0D);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private record ShellKey(UUID subLevelId, BlockPos localPos) {
    }

    /**
     * shellPos is the level storage position at which the detonation is re-checked.
     */
    private record DetonationRequest(BlockPos shellPos, RedstonePulse redstonePulse) {
    }

    private record RedstonePulse(EmbeddedPlotLevelAccessor accessor, BlockPos localPos, BlockPos storagePos, Direction tipDirection) {
    }

    private record DispensedDecoy(UUID sourceSubLevelId, Vec3 position) {
    }

    /**
     * The set is mutable and shared through the record. applyDecoyConfusion adds to it so that
     * each decoy affects a guided sublevel once.
     */
    private record DecoyNugget(UUID sourceSubLevelId, Vec3 position, long expiresAtGameTime, Set<UUID> appliedGuidedSubLevels) {
    }

    /**
     * The id is the radar track id as a string. A subLevelTarget of true skips the entity lookup
     * when the target is re-resolved.
     */
    private record RememberedTarget(String id, Vec3 position, boolean subLevelTarget) {
        private RememberedTarget withPosition(Vec3 position) {
            return new RememberedTarget(id, position, subLevelTarget);
        }
    }

    /**
     * subLevel is null for entity and bare-position targets, which also disables the lock sound
     * and decoy checks.
     */
    private record GuidanceTarget(Vec3 position, ServerSubLevel subLevel, Vec3 velocity, Vec3 direction) {
    }

    private record GuidedShell(BlockPos localPos, BlockPos storagePos, BlockState state, SimpleShellBlock<?> shellBlock, ItemStack fuzeStack) {
    }

    /**
     * tip is the centre of the shell's front face in world space, forward is the unit facing in
     * world space, and localTip stays in plot coordinates for the leverage calculation.
     */
    private record ShellPose(Vec3 center, Vec3 tip, Vec3 localTip, Vec3 forward, AABB globalBounds) {
        private static ShellPose from(Pose3dc pose, EmbeddedPlotLevelAccessor accessor, BlockPos shellPos, BlockState shellState) {
            Direction facing = shellState.getValue(FuzedProjectileBlock.FACING);
            Vec3 localForward = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
            // For example, a shell at local (0, 0, 0) facing up gets its tip at (0.5, 1.0, 0.5).
            Vec3 localTip = shellPos.getCenter().add(localForward.scale(0.5D));
            Vec3 center = pose.transformPosition(shellPos.getCenter());
            Vec3 tip = pose.transformPosition(localTip);
            Vec3 forward = pose.transformNormal(localForward).normalize();

            // The block's outline shape is moved to the shell's position and carried through the
            // pose, giving the world-space box used by the plausibility and collision checks.
            AABB localShape = shellState
                    .getShape(accessor, shellPos, CollisionContext.empty())
                    .bounds()
                    .move(shellPos.getX(), shellPos.getY(), shellPos.getZ());
            AABB globalShape = new BoundingBox3d(localShape).transform(pose).toMojang();
            return new ShellPose(center, tip, localTip, forward, globalShape);
        }
    }
}
