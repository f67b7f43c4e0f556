/*
 * Keys form a chain from app to map to placemark through the parent link, and are Serializable, so
 * they can travel in Intent extras. equals and hashCode compare the id and the whole parent chain
 * recursively, treating two null ids or parents as equal. toString joins the chain's ids with "/"
 * from the top: a placemark "p" under map "m1" of app "a1" prints "a1/m1/p".
 */
package com.valrorio.meridian.editor;

import java.io.Serializable;

/**
 * Identifies an app, a map under its app, or a placemark under its map.
 */
public class EditorKey implements Serializable {
    /**
     * The fixed version value has to stay the same for serialized keys to keep reading back.
     */
    private static final long serialVersionUID = 0L;

    private final String id;
    private final EditorKey parent;

    public EditorKey(String id) {
        this(id, null);
    }

    public EditorKey(String id, EditorKey parent) {
        this.id = id;
        this.parent = parent;
    }

    public static EditorKey forMap(String mapId, EditorKey appKey) {
        return new EditorKey(mapId, appKey);
    }

    public static EditorKey forMap(String mapId, String appId) {
        return new EditorKey(mapId, new EditorKey(appId));
    }

    public static EditorKey forPlacemark(String id, EditorKey mapKey) {
        return new EditorKey(id, mapKey);
    }

    public String getId() {
        return id;
    }

    public EditorKey getParent() {
        return parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EditorKey)) {
            return false;
        }
        EditorKey other = (EditorKey) o;
        // Two keys with equal ids but different parents differ: map "m1" under app "a1" is not map
        // "m1" under app "a2".
        return (id == null ? other.id == null : id.equals(other.id))
                && (parent == null ? other.parent == null : parent.equals(other.parent));
    }

    @Override
    public int hashCode() {
        // Built from the same id and parent that equals compares, so equal keys hash alike.
        return 31 * (id == null ? 0 : id.hashCode()) + (parent == null ? 0 : parent.hashCode());
    }

    @Override
    public String toString() {
        // A key with no parent prints its id alone, which is "null" when the id is null.
        return parent == null ? id : parent + "/" + id;
    }
}
