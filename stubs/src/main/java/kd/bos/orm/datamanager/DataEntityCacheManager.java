package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host's data cache of an entity type: the store keeps no cache, so nothing to drop. */
public class DataEntityCacheManager {
    public DataEntityCacheManager(DynamicObjectType type) {
    }

    public void removeByDt() {
    }
}
