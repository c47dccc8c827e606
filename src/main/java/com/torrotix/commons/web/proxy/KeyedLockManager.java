package com.torrotix.commons.web.proxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Grants one lock a key: a grant for a key waits while another grant for an equal key is held.
 */
public class KeyedLockManager {

    /**
     * Keys compare by equals and hashCode, so equal but distinct strings share one lock. Every
     * access holds this map's monitor.
     */
    private final Map<Object, LockGrant> held = new HashMap<>();

    /**
     * Waits until no grant for an equal key is held, then grants the lock.
     */
    public LockGrant lock(Object key) throws InterruptedException {
        LockGrant grant = new LockGrant(key);
        synchronized (this.held) {
            // The loop retries after each wakeup, because notifyAll wakes waiters for every key
            // and another waiter may take this one first.
            while (this.held.putIfAbsent(key, grant) != null) {
                this.held.wait();
            }
        }
        return grant;
    }

    /**
     * A held lock for one key.
     */
    public class LockGrant {

        private final Object key;

        LockGrant(Object key) {
            this.key = key;
        }

        /**
         * Frees the key for the next grant waiting for it.
         */
        public void release() {
            synchronized (KeyedLockManager.this.held) {
                // This removes the entry only if this grant still holds the key, so a second
                // release cannot free a later grant.
                KeyedLockManager.this.held.remove(this.key, this);
                KeyedLockManager.this.held.notifyAll();
            }
        }
    }
}
