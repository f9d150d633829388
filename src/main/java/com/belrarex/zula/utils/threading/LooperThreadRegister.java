/*
 * Keeps one LooperThread per name for the whole process through weak references, returning the
 * existing thread or starting a new one.
 */
package com.belrarex.zula.utils.threading;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public class LooperThreadRegister {
    private ConcurrentHashMap<String, WeakReference<LooperThread>> namedThreads = new ConcurrentHashMap<>();
    private LooperThreadRegister() {
        // singleton!
    }
    static private LooperThreadRegister ourInstance = new LooperThreadRegister();

    public static LooperThreadRegister getInstance() {
        return ourInstance;
    }

    public synchronized LooperThread createOrGet(String name) {
        WeakReference<LooperThread> weakReference = this.namedThreads.get(name);
        LooperThread thread = (weakReference != null)? weakReference.get() : null;
        // Replaced when the reference was cleared, the thread has finished or it was shut down;
        // synchronized so two callers cannot start two threads for one name.
        if (thread == null || !thread.isAlive() || !LooperThread.isValid(thread)) {
            thread = new LooperThread(name);
            this.namedThreads.put(name, new WeakReference<LooperThread>(thread));
        }
        return thread;
    }
}
