// Stand-in for the host's SSH key service.
package host;

import com.atlassian.fisheye.spi.admin.data.KeyPair;
import com.atlassian.fisheye.spi.admin.services.SshKeyService;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Makes an RSA key pair with JSch: the public key in OpenSSH one-line form ending in the label,
 * the private key in PEM.
 */
public class JschKeyService implements SshKeyService {
    @Override
    public KeyPair generateKeyPair(final String label) {
        try {
            final com.jcraft.jsch.KeyPair pair = com.jcraft.jsch.KeyPair.genKeyPair(new JSch(), com.jcraft.jsch.KeyPair.RSA, 2048);
            final ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
            final ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
            pair.writePublicKey(publicKey, label);
            pair.writePrivateKey(privateKey);
            return new KeyPair(publicKey.toString(StandardCharsets.US_ASCII).trim(), privateKey.toString(StandardCharsets.US_ASCII));
        } catch (final JSchException e) {
            throw new IllegalStateException("Could not make a key pair", e);
        }
    }
}
