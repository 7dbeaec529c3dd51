// Stand-in for outside code that can't be had here.
package com.atlassian.plugin.spring.scanner.annotation.component;

/**
 * Marks a class whose constructor the host wires.
 */
public @interface Scanned {
}
