package component;

import java.lang.annotation.Annotation;

/** A component, held by a Wrapper and kept in an AnnotationMap under its annotation type. */
public interface Component extends Annotation {
}
