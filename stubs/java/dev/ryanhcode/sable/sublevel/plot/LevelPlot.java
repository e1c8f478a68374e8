// Stands in for Sable's plot: a region of the server level, around its centre block, that stores a
// sublevel's blocks. Storage position = centre + plot-local position.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class LevelPlot {
    private static final int RADIUS = 256;

    private final ServerLevel level;
    private final BlockPos centerBlock;
    private final EmbeddedPlotLevelAccessor accessor;

    public LevelPlot(ServerLevel level, BlockPos centerBlock) {
        this.level = level;
        this.centerBlock = centerBlock;
        this.accessor = new EmbeddedPlotLevelAccessor(level, centerBlock);
    }

    public EmbeddedPlotLevelAccessor getEmbeddedLevelAccessor() {
        return accessor;
    }

    public BlockPos getCenterBlock() {
        return centerBlock;
    }

    public boolean containsStorage(BlockPos pos) {
        return Math.abs(pos.getX() - centerBlock.getX()) <= RADIUS && Math.abs(pos.getZ() - centerBlock.getZ()) <= RADIUS;
    }

    public List<BlockPos> localBlockPositions() {
        return level.blockPositions().stream().filter(this::containsStorage).map(pos -> pos.subtract(centerBlock)).toList();
    }

    /**
     * The chunks that hold any of the plot's blocks or block entities.
     */
    public List<PlotChunkHolder> getLoadedChunks() {
        Map<BlockPos, PlotChunkHolder> holders = new LinkedHashMap<>();
        Stream.concat(level.blockPositions().stream(), level.blockEntityPositions().stream())
                .filter(this::containsStorage)
                .forEach(pos -> holders.computeIfAbsent(new BlockPos(pos.getX() >> 4, 0, pos.getZ() >> 4),
                        chunk -> new PlotChunkHolder(level.getChunkAt(pos))));
        return List.copyOf(holders.values());
    }
}
