/*
 * Marks a handler method with the request path it serves.
 */
package com.velrelia.core.netty;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Cmd {
    String value();
}
