/*
 * Estimates a byte size for a Kafka Connect Struct by adding a fixed weight for each top-level
 * field, based on the field's schema type. Strings count two per character, byte arrays count
 * their length, and BigDecimal values go through getBigDecimalSize. Types in the default branch
 * add nothing.
 */
package com.huawei.cdc.common.util;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates a size for estimating a Kafka Connect message's size.
 * 
 *
 */
public class StructUtils {

    public static final Logger log = LoggerFactory.getLogger(StructUtils.class);

    /**
     * Calculates the size for the given struct object.
     * 
     * @param struct struct.
     * @return size
     */
    public static long getSize(Struct struct) {
        // A null struct gives 0. Example: fields INT32, BOOLEAN and STRING "abc" give 3 + 1 + 6 =
        // 10.
        long size = 0;
        if (struct == null) {
            return size;
        }
        Schema.Type type;
        for (Field field : struct.schema().fields()) {
            type = field.schema().type();
            switch (type) {
                case INT8:
                case BOOLEAN:
                    size += 1;
                    break;
                case INT16:
                    size += 2;
                    break;
                case INT32:
                    size += 3;
                    break;
                case INT64:
                case FLOAT32:
                    size += 4;
                    break;
                case FLOAT64:
                    size += 8;
                    break;
                case STRING:
                    String value = struct.getString(field.name());
                    // Null, empty and whitespace-only strings add 0.
                    size += StringUtils.isNotBlank(value) ? value.length() * 2L : 0;
                    break;
                case BYTES:
                    // Decimal values sit in a BYTES schema but hold a BigDecimal, so they are
                    // checked before getBytes, which would not return a byte array for them.
                    Object obj = struct.get(field.name());
                    if (obj instanceof BigDecimal) {
                        size += getBigDecimalSize(obj);
                        break;
                    }
                    byte[] array = struct.getBytes(field.name());
                    size += array == null ? 0 : array.length;
                    break;
                default:
                    log.debug("Unsupported type for data size calculation {}", type);
                    break;
            }
        }
        return size;
    }

    /**
     * get a size for a BigDecimal.
     * 
     * @param obj obj.
     * @return BigDecimal Size
     */
    private static long getBigDecimalSize(Object obj) {
        // dataSize = 36 + ceil(log(bigDecimal, 2)/8), or 40 for zero
        double bigDecimalToDouble = ((BigDecimal) obj).doubleValue();
        // A value of zero returns 40 directly, so the logarithm is never taken of zero.
        if (Double.doubleToLongBits(0) == Double.doubleToLongBits(bigDecimalToDouble)) {
            return 40;
        }
        long value = 36;

        // log2 is truncated to an int before dividing by 8 and rounding up. For 1000, log2 is
        // about 9.97, which becomes 9, then 1.125, then 2, giving 38. Negative values give NaN,
        // which casts to 0, so the result is 36.
        return (long) (value + Math.ceil(((int) (Math.log(bigDecimalToDouble) / Math.log(2))) / 8.0));
    }
}
