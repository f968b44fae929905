/*
 * Runs plugin tasks asynchronously on the BungeeCord scheduler and cancels all of them on demand.
 */
package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.api.scheduler.TaskScheduler;

public class TaskUtils {
    private final Main main;
    private final TaskScheduler scheduler;

    public TaskUtils(Main main) {
        if ((this.main = main) == null || (this.scheduler = main.SCHEDULER) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("TaskUtils class failed to load!");
        }
    }

    /**
     * Returns true once the task is handed to the scheduler; a scheduling exception is logged,
     * stops the proxy only when SERVER_SHUTDOWN is true, and yields false.
     */
    public boolean runTaskAsynchronously(Runnable task) {
        try {
            scheduler.runAsync(main, task);
            return true;
        } catch (Exception ex) {
            ConsoleUtils.sendError("&cError! &cThe task could not be started!");
            ex.printStackTrace();
            if (Boolean.TRUE.equals(CacheConf.SERVER_SHUTDOWN)) {
                ShutdownUtils.shutdown();
            }
            return false;
        }
    }

    /**
     * Cancels every task registered under this plugin.
     */
    public void cancelAllTasks() {
        scheduler.cancel(main);
    }
}
