/*
 * Generates random identifiers: a 32-character hex UUID, a 19-digit number derived from a UUID,
 * and a batch number made of a tax number, the current time and a random suffix.
 */
package kd.imc.rim.common.utils;

import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 唯一编号生成
 */
public class UUID {

    /**
     * 32 位无连字符的随机 UUID
     */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 随机 UUID 转成的 19 位数字编号，不足位数左补 0
     */
    public static String randomUUIDZero() {
        java.util.UUID uuid = java.util.UUID.randomUUID();
        // XOR folds the 128 bits into 64, and the mask clears the sign bit, so the value fits 19
        // digits; 42 prints as 0000000000000000042.
        long value = (uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits()) & Long.MAX_VALUE;
        return String.format("%019d", value);
    }

    /**
     * 批次号：税号 + 毫秒时间 + 4 位随机数
     */
    public static String getBatchNoByTaxNo(String taxNo) {
        // The timestamp is 17 digits, and the random part 0..9999 is padded to 4 digits, so 7
        // becomes "0007".
        return taxNo + DateUtils.format(new Date(), "yyyyMMddHHmmssSSS")
                + String.format("%04d", ThreadLocalRandom.current().nextInt(10000));
    }
}
