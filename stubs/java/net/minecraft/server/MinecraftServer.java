// Stands in for the Minecraft server: its tick count, the tasks queued with tell, its levels, and
// the stop event.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public class MinecraftServer {
    private final List<TickTask> tasks = new ArrayList<>();
    private final List<ServerLevel> levels = new ArrayList<>();
    private int tickCount;

    public int getTickCount() {
        return tickCount;
    }

    public void tell(TickTask task) {
        tasks.add(task);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    /**
     * Runs the tasks that are due by the new tick count, then ticks every level.
     */
    public void tickServer() {
        tickCount++;
        List<TickTask> due = tasks.stream().filter(task -> task.getTick() <= tickCount).toList();
        tasks.removeAll(due);
        due.forEach(TickTask::run);
        levels.forEach(ServerLevel::tick);
    }

    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
