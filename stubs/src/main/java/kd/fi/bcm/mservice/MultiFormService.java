/*
 * Copies the args[0] map once per element of its first list value; an empty list gives an empty
 * result.
 */
package kd.fi.bcm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the consolidation app's multi-form service (fi/bcm MultiFormService): one param map per element of a list-valued param. */
public class MultiFormService {

    public static Object splitMultiFormParams(Object[] args) {
        Map<String, Object> params = (Map<String, Object>) args[0];
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() instanceof List) {
                for (Object part : (List<?>) e.getValue()) {
                    Map<String, Object> one = new HashMap<>(params);
                    one.remove(e.getKey());
                    if (part instanceof Map) {
                        one.putAll((Map<String, Object>) part);
                    } else {
                        one.put(e.getKey(), part);
                    }
                    result.add(one);
                }
                return result;
            }
        }
        result.add(new HashMap<>(params));
        return result;
    }
}
