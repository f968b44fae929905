// Stand-in for BungeeCord's task scheduler: each task on a pooled daemon thread that sleeps its delay and period,
// as the real BungeeScheduler does; counts running work so the console can wait until the proxy is idle.
package stubs.bungeecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StubScheduler implements TaskScheduler {
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler Pool Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger busy = new AtomicInteger();

    @Override
    public void cancel(int id) {
        Task task = tasks.get(id);
        // An id with no live task is silently ignored here, while BungeeCord's scheduler rejects
        // it with an IllegalArgumentException.
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void cancel(ScheduledTask task) {
        task.cancel();
    }

    @Override
    public int cancel(Plugin plugin) {
        int count = 0;
        for (Task task : tasks.values()) {
            if (task.owner == plugin) {
                task.cancel();
                count++;
            }
        }
        return count;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        // Unlike BungeeCord, which checks owner and task for null up front, this stub accepts null
        // for either.
        Task scheduled = new Task(ids.incrementAndGet(), owner, task, unit.toMillis(delay), unit.toMillis(period));
        tasks.put(scheduled.id, scheduled);
        busy.incrementAndGet();
        executor.execute(scheduled);
        return scheduled;
    }

    @Override
    public Unsafe unsafe() {
        // BungeeCord returns an Unsafe view that hands out a plugin's executor service; this stub
        // throws instead.
        throw new UnsupportedOperationException();
    }

    /** Waits until no task has been running (or due now) for 50 ms, at most timeoutMillis. */
    public void awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        int idle = 0;
        while (idle < 5 && System.currentTimeMillis() < end) {
            idle = busy.get() == 0 ? idle + 1 : 0;
            Thread.sleep(10);
        }
    }

    public void shutdown() {
        tasks.values().forEach(Task::cancel);
        executor.shutdown();
    }

    private class Task implements ScheduledTask, Runnable {
        private final int id;
        private final Plugin owner;
        private final Runnable task;
        private final long delay;
        private final long period;
        private boolean cancelled;

        Task(int id, Plugin owner, Runnable task, long delay, long period) {
            this.id = id;
            this.owner = owner;
            this.task = task;
            this.delay = delay;
            this.period = period;
        }

        @Override
        public void run() {
            try {
                if (pause(delay)) {
                    do {
                        try {
                            task.run();
                        } catch (Throwable t) {
                            ProxyServer.getInstance().getLogger().log(Level.WARNING, "Task " + id + " encountered an exception", t);
                        }
                    } while (period > 0 && pause(period));
                }
            } finally {
                tasks.remove(id);
                busy.decrementAndGet();
            }
        }

        /** Sleeps (not counted as busy) unless cancelled; false once cancelled. */
        private synchronized boolean pause(long millis) {
            if (millis > 0 && !cancelled) {
                busy.decrementAndGet();
                try {
                    long end = System.currentTimeMillis() + millis;
                    for (long left = millis; !cancelled && left > 0; left = end - System.currentTimeMillis()) {
                        wait(left);
                    }
                } catch (InterruptedException e) {
                    cancelled = true;
                } finally {
                    busy.incrementAndGet();
                }
            }
            return !cancelled;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public synchronized void cancel() {
            cancelled = true;
            tasks.remove(id);
            notifyAll();
        }
    }
}
