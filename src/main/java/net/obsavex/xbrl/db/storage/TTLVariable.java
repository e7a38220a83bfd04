/*
 * Holds one value that reads as null once more than 60 seconds have passed since the last set; the
 * limit is static and shared by all instances.
 */
package net.obsavex.xbrl.db.storage;

import java.util.concurrent.TimeUnit;

/**
 * TTL变量类
 */
public class TTLVariable<E> {
    /**
     * 变量值
     */
    private E value;
    
    /**
     * 时间戳
     */
    private long timestamp;

    /**
     * 有效时间,默认60秒
     */
    private static long ttlMillis = TimeUnit.SECONDS.toMillis(60);

    /**
     * 获取变量
     * @return 变量值
     */
    public E get() {
        if (System.currentTimeMillis() - timestamp > ttlMillis) {
            // Expiry clears the stored value, so it stays null until set is called again.
            value = null;
        }
        return value;
    }

    /**
     * 设置变量的值
     * @param value 变量值
     */
    public void set(E value) {
        this.value = value;
        timestamp = System.currentTimeMillis();
    }
}
