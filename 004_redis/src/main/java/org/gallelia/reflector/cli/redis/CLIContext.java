/*
 * Holds the client connection manager so the shell's shutdown path can find and close it.
 */
package org.gallelia.reflector.cli.redis;

import org.gallelia.miladex.networking.ClientConnectionManager;

public class CLIContext {
	private ClientConnectionManager ccm;

	public ClientConnectionManager getCcm() {
		return ccm;
	}

	public void setCcm(ClientConnectionManager ccm) {
		this.ccm = ccm;
	}
}
