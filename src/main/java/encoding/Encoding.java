package encoding;

/** How stored values are encoded. */
public final class Encoding {
}
