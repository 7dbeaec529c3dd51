// Stand-in for outside code that can't be had here.
package com.atlassian.fisheye.spi.admin.data;

/**
 * The credentials a repository uses for its remote.
 */
public class AuthenticationData {
    private AuthenticationStyle authenticationStyle;
    private String publicKey;
    private String privateKey;

    public void setAuthenticationStyle(final AuthenticationStyle authenticationStyle) {
        this.authenticationStyle = authenticationStyle;
    }

    public void setPublicKey(final String publicKey) {
        this.publicKey = publicKey;
    }

    public void setPrivateKey(final String privateKey) {
        this.privateKey = privateKey;
    }
}
