package org.gallelia.miladex.filesystem.identifier;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.UUID;

import org.gallelia.miladex.crypto.Hash;

/**
 * A UniqueBlockIdentifier that has not yet had all of its information filled
 * in (i.e., the digest is not yet known).
 *
 */
public class IncompleteUniqueBlockIdentifier extends BaseUniqueBlockIdentifier
{
	/**
	 * The actual UniqueBlockIdentifier, available once makeComplete has been
	 * called.
	 */
	private final SettableFuture<UniqueBlockIdentifier> ubiFuture;

	public IncompleteUniqueBlockIdentifier(UUID volume, UUID device, int blockNumber)
	{
		super(volume, device, blockNumber);
		// The future stays pending until makeComplete supplies the digest.
		this.ubiFuture = SettableFuture.create();
	}

	/**
	 * Builds the complete identifier from the stored information combined
	 * with the digest.
	 */
	public void makeComplete(Hash digest)
	{
		UniqueBlockIdentifier newUBI = new UniqueBlockIdentifier(
				volume, deviceIdentifier, deviceBlockNumber, digest);

		// A second call is ignored because SettableFuture.set only succeeds the first time.
		// Listeners run when that first value is set.
		ubiFuture.set(newUBI);
	}

	/**
	 * Retrieves the *actual* UniqueBlockIdentifier that identifies this data
	 * block.
	 *
	 * @return Future to retrieve block digest when ready.
	 */
	public ListenableFuture<UniqueBlockIdentifier> getCompletionFuture()
	{
		return this.ubiFuture;
	}
}
