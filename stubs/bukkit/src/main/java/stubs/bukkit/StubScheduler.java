// Stand-in for a Minecraft server: the main-thread task queue (run by the server thread each tick) and the async pool,
// seen by plugins as the Bukkit scheduler and as Folia's async and global region schedulers.
package stubs.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main-thread work waits in a queue drained by tick and async work goes straight to a cached
 * daemon pool; with the folia flag the Bukkit methods throw UnsupportedOperationException, as
 * Folia's do.
 */
public class StubScheduler implements BukkitScheduler, AsyncScheduler, GlobalRegionScheduler {
    private final StubServer server;
    private final boolean folia;
    private final List<Task> mainQueue = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    /** Tasks queued or running, main and async: the server is idle when this is 0. */
    final AtomicInteger busy = new AtomicInteger();

    StubScheduler(StubServer server, boolean folia) {
        this.server = server;
        this.folia = folia;
    }

    class Task implements BukkitTask, ScheduledTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;

        Task(Plugin plugin, Consumer<ScheduledTask> body) {
            this.plugin = plugin;
            this.body = body;
        }

        void execute() {
            try {
                body.accept(this);
            } catch (Throwable ex) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + (plugin == null ? "the server" : plugin.getDescription().getFullName()) + " generated an exception", ex);
            } finally {
                busy.decrementAndGet();
            }
        }
    }

    private static void check(Plugin plugin) {
        if (plugin != null && !plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
    }

    Task runOnMain(Plugin plugin, Consumer<ScheduledTask> body) {
        check(plugin);
        Task task = new Task(plugin, body);
        busy.incrementAndGet();
        synchronized (mainQueue) {
            mainQueue.add(task);
        }
        return task;
    }

    Task runOffMain(Plugin plugin, Consumer<ScheduledTask> body) {
        check(plugin);
        Task task = new Task(plugin, body);
        busy.incrementAndGet();
        try {
            pool.execute(task::execute);
        } catch (RuntimeException ex) {
            busy.decrementAndGet();
            throw ex;
        }
        return task;
    }

    /** Runs everything queued before this tick; what those tasks queue runs next tick. */
    void tick() {
        List<Task> due;
        synchronized (mainQueue) {
            due = new ArrayList<>(mainQueue);
            mainQueue.clear();
        }
        due.forEach(Task::execute);
    }

    void shutdown() {
        pool.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        if (folia) throw new UnsupportedOperationException();
        return runOnMain(plugin, t -> task.run());
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (folia) throw new UnsupportedOperationException();
        return runOffMain(plugin, t -> task.run());
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return runOffMain(plugin, task);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return runOnMain(plugin, task);
    }

    /**
     * Drops only this plugin's tasks still waiting in the main queue, so async tasks already
     * handed to the pool run on, whereas Bukkit's cancelTasks also covers a plugin's async tasks.
     */
    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (mainQueue) {
            for (Iterator<Task> it = mainQueue.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.plugin == plugin) {
                    it.remove();
                    busy.decrementAndGet();
                }
            }
        }
    }
}
