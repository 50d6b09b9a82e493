/*
 * Builds a distributed lock named by the 32-character hex MD5 of the key, so equal keys always map
 * to the same lock name.
 */
package kd.imc.rim.common.utils;

import kd.bos.dlock.DLock;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 分布式锁工具
 */
public class LockUtils {

    /**
     * 以key的MD5为锁名创建分布式锁，长key（如含税号、日期）也得到定长锁名
     */
    public static DLock createDLockByMd5(String key, String desc) {
        return DLock.create(DigestUtils.md5Hex(key), desc);
    }
}
