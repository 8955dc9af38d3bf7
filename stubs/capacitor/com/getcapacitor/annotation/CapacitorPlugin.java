// Stand-in for Capacitor's com.getcapacitor.annotation.CapacitorPlugin: the name JS knows a plugin
// by.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * The only element here; Capacitor's annotation also declares permissions and requestCodes.
     */
    String name();
}
