package hashing;

/** Steps of a data-class hash code. */
public final class Hashing {

    /** Adds the value's hash (0 for null) to the hash so far and multiplies the sum. */
    public static int combine(int hash, Object value, int multiplier) {
        return (hash + (value == null ? 0 : value.hashCode())) * multiplier;
    }
}
