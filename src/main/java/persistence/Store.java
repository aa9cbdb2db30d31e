package persistence;

import encoding.Encoding;

/** Settings of the stored key/value pairs. */
public final class Store {

    public static final Encoding ENCODING = new Encoding();
}
