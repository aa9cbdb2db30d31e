package annotation;

import java.lang.annotation.Annotation;

/** Annotations looked up by their type. */
public interface Annotations {

    Annotation get(Class cls);

    int size();
}
