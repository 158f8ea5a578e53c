// Stand-in for Capacitor's Android runtime (not served by any registry reachable here): only what this app uses.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a plugin for the web side and groups its Android permissions under aliases. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";

    /**
     * Capacitor's annotation also has requestCodes.
     */
    Permission[] permissions() default {};
}
