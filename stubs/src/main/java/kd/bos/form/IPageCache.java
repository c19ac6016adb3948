package kd.bos.form;

import java.util.Map;

/** Host stand-in: string values kept per page between requests. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);
}
