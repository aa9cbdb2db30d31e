package persistence;

/** Turns one object into another. */
public interface Function {

    Object apply(Object object);
}
