// Stand-in for outside code that can't be had here.
package com.atlassian.analytics.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names an analytics event.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventName {
    String value();
}
