/*
 * Checks AnnotationMap and Exceptions.rethrowUnchecked. AnnotationMap keys wrapped components by
 * their annotation type, merges two maps and groups cursor rows into sets of pairs per id.
 * rethrowUnchecked lets only some throwables escape. The components are lambdas, and each test
 * builds its maps from wrappers around them.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.MatrixCursor;

import component.Component;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import persistence.KeyValue;

/** Jobs 16 and 17: AnnotationMap and Exceptions. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationMapTest {
    /**
     * The lambda supplies annotationType, the only abstract method Component inherits. This one
     * and otherDeprecated are distinct objects under the same key, so merge shows whose entry
     * wins.
     */
    private final Component deprecated = () -> Deprecated.class;
    private final Component otherDeprecated = () -> Deprecated.class;
    private final Component functional = () -> FunctionalInterface.class;

    @Test
    public void wrappersAreKeyedByTheirAnnotationType() {
        AnnotationMap map = new AnnotationMap(Set.of(new Wrapper(deprecated), new Wrapper(functional)));
        assertEquals(2, map.size());
        assertSame(deprecated, map.get(Deprecated.class));
        assertSame(functional, map.get(FunctionalInterface.class));
        // A type that no wrapper carries yields null rather than an error.
        assertNull(map.get(Override.class));
        // This map prints in the default object form, while the merged map below prints its inner
        // map.
        assertTrue(map.toString().startsWith("app.runtime.AnnotationMap@"));
    }

    @Test
    public void mergePrefersTheFirstMapAndReturnsTheOtherWhenOneIsEmpty() {
        AnnotationMap first = new AnnotationMap(Set.of(new Wrapper(deprecated)));
        AnnotationMap second = new AnnotationMap(Set.of(new Wrapper(otherDeprecated), new Wrapper(functional)));
        // Both maps hold a Deprecated entry; the first map's component survives and the second
        // only adds FunctionalInterface.
        AnnotationMap merged = AnnotationMap.merge(first, second);
        assertEquals(2, merged.size());
        assertSame(deprecated, merged.get(Deprecated.class));
        assertSame(functional, merged.get(FunctionalInterface.class));
        assertEquals(merged.map.toString(), merged.toString());

        AnnotationMap empty = new AnnotationMap();
        assertSame(second, AnnotationMap.merge(null, second));
        assertSame(first, AnnotationMap.merge(first, empty));
        // A map built from an empty HashMap also counts as empty, so merge hands back the other
        // map itself.
        assertSame(second, AnnotationMap.merge(new AnnotationMap(new HashMap(), 2), second));
        assertEquals(0, empty.size());
        assertNull(empty.get(Deprecated.class));
        assertEquals("[null]", empty.toString());
    }

    @Test
    public void applyGroupsCursorRowsIntoOneSetOfPairsPerId() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"id", "key", "value"});
        cursor.addRow(new Object[] {1L, "lang", "en"});
        cursor.addRow(new Object[] {2L, "lang", "de"});
        cursor.addRow(new Object[] {1L, "mode", "fast"});
        // Repeats the first row, so through KeyValue equality the set for id 1 ends with two
        // pairs, not three.
        cursor.addRow(new Object[] {1L, "lang", "en"});
        AnnotationMap map = new AnnotationMap(new HashMap(), 2);
        assertNull(map.apply(cursor));
        assertEquals(2, map.size());
        assertEquals(Set.of(new KeyValue("lang", "en"), new KeyValue("mode", "fast")), map.map.get(1L));
        assertEquals(Set.of(new KeyValue("lang", "de")), map.map.get(2L));
    }

    @Test
    public void rethrowUncheckedRethrowsOnlyFatalThrowables() {
        Error fatal = new OutOfMemoryError();
        try {
            Exceptions.rethrowUnchecked(fatal);
            fail();
        } catch (Error thrown) {
            assertSame(fatal, thrown);
        }
        InterruptedException interrupted = new InterruptedException();
        try {
            Exceptions.rethrowUnchecked(interrupted);
            fail();
        } catch (RuntimeException thrown) {
            assertSame(interrupted, thrown.getCause());
        }
        // IOException, IllegalStateException and even AssertionError return normally; only the
        // out-of-memory error and the interrupt escape.
        Exceptions.rethrowUnchecked(new IOException());
        Exceptions.rethrowUnchecked(new IllegalStateException());
        Exceptions.rethrowUnchecked(new AssertionError());
    }
}
