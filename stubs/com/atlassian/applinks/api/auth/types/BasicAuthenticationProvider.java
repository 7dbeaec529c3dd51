// Stand-in for outside code that can't be had here.
package com.atlassian.applinks.api.auth.types;

/**
 * Marks one kind of link authentication.
 */
public interface BasicAuthenticationProvider {
}
