// Stand-in for the host's user, permission and impersonation services.
package host;

import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.fisheye.user.permissions.CurrentUserPermissionManager;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

/**
 * The signed-in user of the data file, with their right to add repositories and their role;
 * impersonation runs the operation as it is.
 */
public class SignedInUser implements UserManager, UserProfile, CurrentUserPermissionManager, ImpersonationService {
    public String name;
    public boolean canAddRepository;
    public String role;

    @Override
    public UserProfile getRemoteUser() {
        return name == null ? null : this;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public boolean canAddRepository() {
        return canAddRepository;
    }

    @Override
    public String getUserRole() {
        return role;
    }

    @Override
    public <T, E extends Throwable> T doPrivilegedAction(final String user, final Operation<T, E> operation) throws E {
        return operation.perform();
    }
}
