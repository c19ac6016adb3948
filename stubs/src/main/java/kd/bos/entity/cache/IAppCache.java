package kd.bos.entity.cache;

/** Stand-in for the host's app cache: values shared by all views of the app. */
public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> clazz);

    void remove(String key);
}
