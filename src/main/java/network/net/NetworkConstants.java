/*
 * Cipher suites that PipelineServer enables on its SSL server socket, replacing the defaults.
 */
package network.net;

public class NetworkConstants
{
	public static final String[] sslCipherSuite = { "TLS_DH_anon_WITH_AES_128_CBC_SHA" };
}
