/*
 * Converts any StashException that escapes a JAX-RS resource into a JSON error response. A
 * credentials-required error with an authorisation URI becomes 401 carrying that URI and the link
 * name. Repository name errors become 409 with the rejected name, ForbiddenException becomes 403,
 * and anything else becomes 400. Error bodies use the first StashError's message and exception
 * name when one exists, and otherwise the exception's own message and toString.
 */
package com.atlassian.fecru.plugins.stash.rest;

import com.atlassian.fecru.plugins.stash.rest.data.CredentialsRequiredErrorResponse;
import com.atlassian.fecru.plugins.stash.rest.data.ErrorResponse;
import com.atlassian.fecru.plugins.stash.rest.data.RepositoryNameErrorResponse;
import com.atlassian.fecru.plugins.stash.rest.errors.ForbiddenException;
import com.atlassian.fecru.plugins.stash.rest.errors.RepositoryNameException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.stash.rest.client.api.StashError;
import com.atlassian.stash.rest.client.api.StashException;
import com.atlassian.stash.rest.client.api.StashRestException;
import com.atlassian.stash.rest.client.applinks.StashCredentialsRequiredException;
import com.evbevex.fisheye.logging.Logs;

import java.net.URI;
import java.util.function.Function;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
@Scanned
public class StashExceptionMapper implements ExceptionMapper<StashException> {
    private final UserManager userManager;

    /**
     * Reads only the first error in the list. handleException checks that the list is non-empty
     * before calling it.
     */
    private static final Function<? super StashException, StashError> TO_STASH_ERROR = new Function<StashException, StashError>() {
        public StashError apply(final StashException input) {
            return input.getErrors().get(0);
        }
    };

    public StashExceptionMapper(@ComponentImport UserManager userManager) {
        this.userManager = userManager;
    }

    @SuppressWarnings("unchecked")
    public Response toResponse(final StashException ex) {
        // A credentials error whose cause has no authorisation URI falls back to the generic 400
        // handling.
        if (ex instanceof StashCredentialsRequiredException) {
            return handleCredentialsRequiredException((StashCredentialsRequiredException) ex);
        } else if (ex instanceof RepositoryNameException) {
            return handleRepositoryNameException((RepositoryNameException) ex);
        }

        if (ex instanceof ForbiddenException) {
            return handleException(Response.Status.FORBIDDEN, ex);
        }

        return handleException(Response.Status.BAD_REQUEST, ex);
    }

    /**
     * When a StashRestException carries a raw response body, that body is logged as a warning but
     * never sent back to the client.
     */
    private Response handleException(final Response.Status status, final StashException ex) {
        String body = null;
        if (ex instanceof StashRestException) {
            final StashRestException restException = (StashRestException) ex;
            body = restException.getResponseBody();
        }

        Logs.APP_LOG.warn("Error occurred making request to Bitbucket Server", ex);
        if (body != null) {
            Logs.APP_LOG.warn("Bitbucket Server Response body: " + body);
        }

        if (ex.getErrors().size() > 0) {
            final StashError error = TO_STASH_ERROR.apply(ex);
            final ErrorResponse errorResponse = new ErrorResponse(error.getMessage(), error.getExceptionName());
            return Response.status(status).entity(errorResponse).build();
        }

        final ErrorResponse errorResponse = new ErrorResponse(ex.getMessage(), ex.toString());
        return Response.status(status).entity(errorResponse).build();
    }

    private Response handleCredentialsRequiredException(StashCredentialsRequiredException ex) {
        final URI authorizationUri = ex.getCause().getAuthorisationURI();

        if (authorizationUri != null) {
            final UserProfile userProfile = userManager.getRemoteUser();
            final CredentialsRequiredErrorResponse errorResponse = new CredentialsRequiredErrorResponse(
                    ex.getMessage(),
                    authorizationUri.toString(),
                    ex.getApplicationLink().getName(),
                    !"$admin$".equals(userProfile != null ? userProfile.getUsername() : null));

            return Response.status(Response.Status.UNAUTHORIZED).entity(errorResponse).build();
        }
        return handleException(Response.Status.BAD_REQUEST, ex);
    }

    /**
     * Responds with 409 Conflict and adds the rejected repository name to the usual message and
     * exception name.
     */
    private Response handleRepositoryNameException(final RepositoryNameException ex) {
        final StashError error = TO_STASH_ERROR.apply(ex);
        final ErrorResponse errorResponse = new RepositoryNameErrorResponse(error.getMessage(), error.getExceptionName(), ex.getRepositoryName());
        return Response.status(Response.Status.CONFLICT).entity(errorResponse).build();
    }
}
