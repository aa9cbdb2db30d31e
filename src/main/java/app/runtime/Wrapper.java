/*
 * Holds one Component target; AnnotationMap keys each wrapper by its target's annotation type.
 */
package app.runtime;

import component.Component;

public final class Wrapper {

    public final Component target;
    
    public Wrapper(Component target) {
        this.target = target;
    }
    
}
