package kd.bos.mvc;

import kd.bos.form.IPageCache;

import java.util.LinkedHashMap;
import java.util.Map;

/** Host stand-in: the page cache of one view, kept between actions. */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) { return values.get(key); }

    @Override
    public void put(String key, String value) { values.put(key, value); }

    @Override
    public void put(Map<String, String> map) { values.putAll(map); }

    @Override
    public void remove(String key) { values.remove(key); }
}
