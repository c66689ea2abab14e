/*
 * Names the artwork worker thread and marks it daemon, so it never blocks JVM exit.
 */
package cv.nguoiquanli.fbbg;

import java.util.concurrent.ThreadFactory;

final class ArtworkThreadFactory implements ThreadFactory {
    @Override public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "FBBg-artwork");
        t.setDaemon(true);
        return t;
    }
}
