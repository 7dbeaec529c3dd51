// Stand-in for outside code that can't be had here.
package com.atlassian.event.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method that takes published events of its parameter's type.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventListener {
}
