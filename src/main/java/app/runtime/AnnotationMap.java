package app.runtime;

import annotation.Annotations;
import persistence.KeyValue;

import android.database.Cursor;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Map of annotations keyed by their type. Also collects cursor rows into per-id sets of key/value pairs.
 */
public final class AnnotationMap implements Function, Annotations {

    public final int kind;
    public HashMap map;

    /**
     * Construct a new instance.
     */
    public AnnotationMap() {
        kind = 2;
    }

    /**
     * Merge two annotation maps, preferring annotations from the first map in the case of duplicates.
     * If either map is {@code null} or empty, the other is returned.
     *
     * @param map1 the first map, or {@code null}
     * @param map2 the second map, or {@code null}
     * @return the merged map
     */
    public static AnnotationMap merge(AnnotationMap map1, AnnotationMap map2) {
        // An empty or null side returns the other map object itself, not a new map.
        if (map1 == null || map1.map == null || map1.map.isEmpty()) return map2;
        else if (map2 == null || map2.map == null || map2.map.isEmpty()) return map1;
        HashMap newMap = new HashMap();
        for (Annotation annotation : (Collection<Annotation>) map2.map.values()) {
            newMap.put(annotation.annotationType(), annotation);
        }
        // map1 is copied last, so for the same annotation type its entry overwrites map2's. Keys
        // come from annotationType(), not from the input maps' keys.
        for (Annotation annotation : (Collection<Annotation>) map1.map.values()) {
            newMap.put(annotation.annotationType(), annotation);
        }
        return new AnnotationMap(newMap, 2);
    }

    @Override
    public Object apply(Object object) {
        Cursor cursor = (Cursor) object;
        HashMap map = this.map;
        Set elements;
        // Expects columns 0, 1 and 2 as id, key and value. Rows with the same id add to one set,
        // and equal pairs are kept once. The map must be set first; the no-argument constructor
        // leaves it null.
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            elements = (Set) map.get(Long.valueOf(id));
            if (elements == null) {
                elements = new HashSet();
                map.put(Long.valueOf(id), elements);
            }
            elements.add(new KeyValue(cursor.getString(1), cursor.getString(2)));
        }
        return null;
    }

    @Override
    public String toString() {
        // Only kind 2 prints the map; other kinds use Object's identity string.
        switch (kind) {
            case 2: {
                HashMap map = this.map;
                return map == null ? "[null]" : map.toString();
            }
            default:
                return super.toString();
        }
    }

    @Override
    public Annotation get(Class cls) {
        HashMap map = this.map;
        // A null map acts as empty here and in size().
        if (map == null) {
            return null;
        } else {
            return (Annotation) map.get(cls);
        }
    }

    @Override
    public int size() {
        HashMap map = this.map;
        if (map == null) {
            return 0;
        } else {
            return map.size();
        }
    }

    public AnnotationMap(HashMap map, int kind) {
        this.kind = kind;
        this.map = map;
    }

    public AnnotationMap(Set wrappers) {
        kind = 0;
        map = new HashMap();
        // Each wrapper is keyed by its target's annotation type, as merge and get expect.
        for (Wrapper wrapper : (Set<Wrapper>) wrappers) {
            this.map.put(wrapper.target.annotationType(), wrapper.target);
        }
    }

}
