/*
 * Schedules plugin tasks either on Folia or on the plain Bukkit scheduler, choosing which one
 * once, at construction. Both run methods return true when the task was handed to a scheduler, and
 * false after a scheduling exception, which is logged and may stop the server.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.Server;
import org.bukkit.scheduler.BukkitScheduler;

public class TaskUtils {

    private final Main main;
    private final Server server;
    private final BukkitScheduler scheduler;
    /**
     * Computed once in the constructor; Folia has no single main thread, so on Folia tasks go to
     * its async and global region schedulers instead.
     */
    private final boolean checkFolia;

    public TaskUtils(Main main) {
        if (main == null || (server = main.SERVER) == null || (scheduler = main.SCHEDULER) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("TaskUtils class failed to load!");
        }
        this.main = main;
        this.checkFolia = Main.checkFolia();
    }

    public boolean runTaskAsynchronously(Runnable code) {
        try {
            if (checkFolia) {
                server.getAsyncScheduler().runNow(main, task -> code.run());
            } else {
                scheduler.runTaskAsynchronously(main, code);
            }
            return true;
        } catch (Exception e) {
            return sendError(e);
        }
    }

    public boolean runTaskSynchronously(Runnable code) {
        try {
            if (checkFolia) {
                server.getGlobalRegionScheduler().run(main, task -> code.run());
            } else {
                scheduler.runTask(main, code);
            }
            return true;
        } catch (Exception e) {
            return sendError(e);
        }
    }

    /**
     * On Folia, both schedulers used by the run methods are cleared, since each keeps its own
     * tasks.
     */
    public void cancelAllTasks() {
        if (checkFolia) {
            server.getAsyncScheduler().cancelTasks(main);
            server.getGlobalRegionScheduler().cancelTasks(main);
        } else {
            scheduler.cancelTasks(main);
        }
    }

    /**
     * Shuts the server down only when SERVER_SHUTDOWN is true; a null setting counts as false.
     */
    private boolean sendError(Exception e) {
        ConsoleUtils.sendError("&cError! &cThe task could not be scheduled!");
        e.printStackTrace();
        Boolean shutdown = CacheConf.SERVER_SHUTDOWN;
        if (shutdown != null && shutdown) {
            ShutdownUtils.shutdown();
        }
        return false;
    }
}
