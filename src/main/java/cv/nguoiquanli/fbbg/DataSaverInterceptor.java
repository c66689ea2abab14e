/*
 * Dispatches each hooked call for DataSaver by hook id. It records the Data Saver preference,
 * registers services, and runs apply on evaluators around the original call.
 */
package cv.nguoiquanli.fbbg;

final class DataSaverInterceptor implements FacebookModule.Interceptor {
    private final int hookId;
    private final DataSaver saver;

    DataSaverInterceptor(DataSaver saver, int hookId) {
        this.hookId = hookId; this.saver = saver;
    }

    @Override
    public Object intercept(FacebookModule.Call call) throws IllegalAccessException {
        switch (hookId) {
            case 0: {
                    Boolean result = (Boolean) call.proceed();
                    saver.preference = result;
                    // The app sees the flag on while wanted, else its own value; the real value is
                    // kept in preference for restoring.
                    return saver.wanted() || result;
                }
            case 1: {
                    // Proceed, record the new preference and update the stored restore value
                    // under one lock.
                    synchronized (saver.originals) {
                        // The argument is read before proceeding. The whole update holds
                        // originals, so an apply from refresh cannot interleave.
                        boolean pref = (Boolean) call.arg(0);
                        Object result = call.proceed();
                        saver.preference = pref;
                        Object e = saver.managerHolder.get(call.receiver());
                        if (e != null) {
                            // Only an already-forced evaluator gets a new restore value. apply
                            // then forces the flag back on if the setter just cleared it while
                            // wanted.
                            if (saver.originals.containsKey(e)) saver.originals.put(e, pref);
                            saver.apply(e);
                        }
                        return result;
                    }
                }
            case 2: {
                    Object result = call.proceed();
                    // The receiver is registered even when the getter returns null.
                    saver.services.add(call.receiver());
                    if (result != null) saver.apply(saver.evaluatorHolder.get(result));
                    return result;
                }
            case 3: {
                    Object result = call.proceed();
                    saver.services.add(call.receiver());
                    return result;
                }
            default: {
                    // Bring the evaluator's flag up to date before it evaluates.
                    Object receiver = call.receiver();
                    saver.apply(saver.evaluatorHolder.get(receiver));
                    return call.proceed();
                }
        }
    }
}
