/*
 * Static wrappers over one shared application cache named "epm-epic-proxy", storing and reading
 * strings, fastjson JSONObjects and ints by key. The private constructor stops the class from
 * being instantiated.
 */
package kd.epm.epic.formplugin.system.help;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class CacheHelper {

    private final static IAppCache appCache = AppCache.get("epm-epic-proxy");

    private CacheHelper() {

    }

    public static IAppCache getAppCache() {
        return appCache;
    }

    public static void removeKey(String key) {
        appCache.remove(key);
    }

    public static void putString(String key, String value) {
        appCache.put(key, value);
    }

    public static String getString(String key) {
        return appCache.get(key, String.class);
    }

    public static JSONObject getJSONObject(String key) {
        return appCache.get(key, JSONObject.class);
    }

    public static void putJSONObject(String key, JSONObject value) {
        appCache.put(key, value);
    }

    public static void putInt(String key, int value) {
        appCache.put(key, value);
    }

    public static int getInt(String key) {
        Integer val = appCache.get(key, Integer.class);
        // A missing key reads as 0, so an absent entry and a stored 0 cannot be told apart.
        return val == null? 0 : val;
    }

}
