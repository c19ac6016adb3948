package kd.bos.entity;

import kd.bos.stub.Layouts;

/** Stand-in for the host's entity metadata cache: entity types from the layouts. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Layouts.entityType(entity);
    }
}
