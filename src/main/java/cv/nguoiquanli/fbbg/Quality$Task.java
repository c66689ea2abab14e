/*
 * Multi-purpose Runnable whose constructor int selects one of three jobs. Kind 0 refreshes one
 * service's quality on that service's thread, and kind 1 calls a DataSaver getter for its side
 * effects. Any other kind loads or resolves the structural plan for the installed app and posts it
 * to the main handler.
 */
package cv.nguoiquanli.fbbg;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public final class Quality$Task implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object target;

    public Quality$Task(Object obj, Object obj2, int i) {
        this.kind = i;
        this.owner = obj;
        this.target = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApplicationInfo applicationInfo;
        int i = this.kind;
        Object obj = this.target;
        Object obj2 = this.owner;
        switch (i) {
            case 0:
                Quality quality = (Quality) obj2;
                WeakReference weakReference = (WeakReference) obj;
                quality.getClass();
                Object obj3 = weakReference.get();
                if (obj3 == null) {
                    return;
                }
                try {
                    // Fetches the service's current evaluator, then applies its slot if the getter
                    // hook has bound one.
                    Object invoke = quality.getter.invoke(obj3, null);
                    Quality$Slot slot = (Quality$Slot) quality.slots.get(invoke);
                    if (slot != null) {
                        quality.apply(invoke, slot);
                    }
                    return;
                } catch (InvocationTargetException e) {
                    // A NullPointerException inside the getter is ignored in the foreground but
                    // reported in the background.
                    if ((e.getCause() instanceof NullPointerException) && !quality.playback.background) {
                        return;
                    }
                    quality.mod.reason(e);
                    return;
                } catch (Exception e2) {
                    quality.mod.reason(e2);
                    return;
                } finally {
                    // Runs on every path, so the service can be scheduled again even after a
                    // failure.
                    quality.queued.remove(obj3);
                }
            case 1:
                DataSaver dataSaver = (DataSaver) obj2;
                Set set = dataSaver.queued;
                Object obj4 = ((WeakReference) obj).get();
                if (obj4 == null) {
                    return;
                }
                try {
                    // The result is discarded; only the call itself matters here.
                    dataSaver.getter.invoke(obj4, null);
                    return;
                } catch (ReflectiveOperationException e3) {
                    if (e3.getCause() instanceof NullPointerException) {
                        return;
                    }
                    dataSaver.mod.reason(e3);
                    return;
                } finally {
                    set.remove(obj4);
                }
            default:
                FacebookModule facebookModule = (FacebookModule) obj2;
                facebookModule.getClass();
                ApplicationInfo applicationInfo2 = (ApplicationInfo) obj;
                try {
                    // A bundled plan takes precedence and is posted with kind 0, skipping the
                    // cache.
                    Properties properties = facebookModule.bundledPlan(applicationInfo2.sourceDir);
                    if (properties != null) {
                        facebookModule.main.post(new FacebookModule$$ExternalSyntheticLambda2(facebookModule, properties, 0));
                        return;
                    }
                    // Builds the identity from the base and split APK paths, each followed by its
                    // length and last-modified time, so updating the app changes the identity.
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(applicationInfo2.sourceDir);
                    String[] strArr = applicationInfo2.splitSourceDirs;
                    if (strArr != null) {
                        Collections.addAll(arrayList, strArr);
                    }
                    StringBuilder sb = new StringBuilder("fbbg-rate-v3");
                    Iterator it = arrayList.iterator();
                    while (true) {
                        applicationInfo = applicationInfo2;
                        if (!it.hasNext()) {
                            break;
                        }
                        String str = (String) it.next();
                        File file = new File(str);
                        sb.append('|').append(str).append(':').append(file.length()).append(':').append(file.lastModified());
                        applicationInfo2 = applicationInfo;
                    }
                    String sb2 = sb.toString();
                    File file2 = new File(facebookModule.app.getCodeCacheDir(), "fbbg-resolver.properties");
                    Properties properties2 = new Properties();
                    if (file2.isFile()) {
                        // An unreadable cache is cleared, which forces a fresh resolve below.
                        try {
                            InputStream fileInputStream = new FileInputStream(file2);
                            try {
                                properties2.load(fileInputStream);
                                fileInputStream.close();
                            } catch (Throwable th) {
                                try {
                                    fileInputStream.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                                throw th;
                            }
                        } catch (Exception unused) {
                            properties2.clear();
                        }
                    }
                    // Resolves again when either the APK identity or the revision tag differs from
                    // the cached one.
                    if (!sb2.equals(properties2.getProperty("apkIdentity")) || !"fbbg-rate-v3".equals(properties2.getProperty("revision"))) {
                        properties2 = Resolver.resolve((String[]) arrayList.toArray(new String[0]));
                        properties2.setProperty("apkIdentity", sb2);
                        // Writes to a ".tmp" file and renames it, so the cache file is never left
                        // half-written; if the rename fails, the temp file is deleted and the plan
                        // is still used for this run.
                        File file3 = new File(file2.getPath() + ".tmp");
                        OutputStream fileOutputStream = new FileOutputStream(file3);
                        try {
                            properties2.store(fileOutputStream, "Facebook Background Playback structural cache");
                            fileOutputStream.close();
                            if (!file3.renameTo(file2)) {
                                file3.delete();
                            }
                        } catch (Throwable th3) {
                            try {
                                fileOutputStream.close();
                            } catch (Throwable th4) {
                                th3.addSuppressed(th4);
                            }
                            throw th3;
                        }
                    }
                    // A cached or newly resolved plan is posted with kind 1.
                    facebookModule.main.post(new FacebookModule$$ExternalSyntheticLambda2(facebookModule, properties2, 1));
                    return;
                } catch (Throwable th5) {
                    FacebookModule.reason(th5);
                    return;
                }
        }
    }
}
