/*
 * Immutable reply body that is filled once by the constructor. In the tests a 401 reply carries
 * it, and the client reads authorisationUri as text and canAuthorise as a JSON boolean.
 */
package com.atlassian.fecru.plugins.stash.rest.data;

/**
 * Tells the client where the user authorises the application link.
 */
public class CredentialsRequiredErrorResponse {
    public final String message;
    public final String authorisationUri;
    public final String applicationName;
    public final boolean canAuthorise;

    public CredentialsRequiredErrorResponse(final String message, final String authorisationUri, final String applicationName, final boolean canAuthorise) {
        this.message = message;
        this.authorisationUri = authorisationUri;
        this.applicationName = applicationName;
        this.canAuthorise = canAuthorise;
    }
}
