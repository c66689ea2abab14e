/*
 * Wraps FacebookModule.install in a Runnable so a given plan can be installed from any thread or
 * executor.
 */
package cv.nguoiquanli.fbbg;

import java.util.Properties;

/** Runs the module installation with the given plan. */
public final class InstallTask implements Runnable {
    private final FacebookModule owner;
    private final Properties plan;

    public InstallTask(FacebookModule owner, Properties plan) {
        this.owner = owner;
        this.plan = plan;
    }

    @Override
    public void run() {
        owner.install(plan);
    }
}
