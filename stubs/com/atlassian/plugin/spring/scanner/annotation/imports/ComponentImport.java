// Stand-in for outside code that can't be had here.
package com.atlassian.plugin.spring.scanner.annotation.imports;

/**
 * Marks a parameter that the host supplies.
 */
public @interface ComponentImport {
}
