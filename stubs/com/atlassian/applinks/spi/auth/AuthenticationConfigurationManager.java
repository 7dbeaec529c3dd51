// Stand-in for outside code that can't be had here.
package com.atlassian.applinks.spi.auth;

import com.atlassian.applinks.api.ApplicationId;

/**
 * Tells which kinds of authentication a link has configured.
 */
public interface AuthenticationConfigurationManager {
    boolean isConfigured(ApplicationId id, Class<?> provider);
}
