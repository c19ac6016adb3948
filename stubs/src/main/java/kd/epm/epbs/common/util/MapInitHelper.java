package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the base library's map builder: key, value, key, value, ... */
public class MapInitHelper {
    public static Map<String, Object> ofMap(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return map;
    }
}
