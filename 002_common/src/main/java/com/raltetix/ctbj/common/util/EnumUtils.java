/*
 * Finds an EnumBase enum constant by numeric code with a linear scan of getEnumConstants; the
 * three lookups differ only on a miss, giving null, a caller default, or a
 * WrappedRuntimeException. getItems turns all constants into value and text maps.
 */
package com.raltetix.ctbj.common.util;

import com.raltetix.ctbj.common.enums.EnumBase;
import com.raltetix.ctbj.common.exception.WrappedRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnumUtils {
    public static <T extends EnumBase> T getByCode(Class<T> enumType, int code) {
        // Scans in declaration order and returns the first match, so a duplicated code resolves to
        // the earliest constant; getEnumConstants is null for a non-enum class and a null code
        // fails unboxing, both throwing NullPointerException.
        for (T t : enumType.getEnumConstants()) {
            if (t.getCode() == code) {
                return t;
            }
        }
        return null;
    }

    public static <T extends EnumBase> T getByCode(Class<T> enumType, int code, T defaultEnum) {
        for (T t : enumType.getEnumConstants()) {
            if (t.getCode() == code) {
                return t;
            }
        }
        return defaultEnum;
    }


    public static <T extends EnumBase> T getByCodeReq(Class<T> enumType, int code) throws WrappedRuntimeException {
        for (T t : enumType.getEnumConstants()) {
            if (t.getCode() == code) {
                return t;
            }
        }
        // Built with the String constructor, so its code is 1000; enumType prints as "class"
        // followed by the full class name.
        throw new WrappedRuntimeException("枚举“" + enumType + "”中没有找到 code 为“" + code + "”的项。");
    }


    public static <T extends EnumBase> List<Map<String, Object>> getItems(Class<T> enumType) {
        // One map per constant in declaration order, with the code under "value" and the message
        // under "text".
        List<Map<String, Object>> list = new ArrayList();
        for (T t : enumType.getEnumConstants()) {
            Map<String, Object> map = new HashMap();
            map.put("value", t.getCode());
            map.put("text", t.getMessage());
            list.add(map);
        }
        return list;
    }

}
