/*
 * Holds one string key with its string value, fixed at construction; equals and hashCode both use
 * the two strings and accept null, so duplicate pairs collapse into one set entry.
 */
package persistence;

import java.util.Objects;

/** One stored key and its value; equal pairs are equal. */
public final class KeyValue {

    public final String key;
    public final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyValue && Objects.equals(key, ((KeyValue) o).key)
            && Objects.equals(value, ((KeyValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
