/*
 * Identifies a block by volume, device and device block number only, with no digest. Its builder
 * can copy those three values from an existing identifier and build a new one from them.
 */
package org.gallelia.miladex.filesystem.identifier;

import com.google.common.base.Preconditions;

import java.util.UUID;

import org.gallelia.util.IBuilder;

/**
 * Represents a block number on a particular device.
 *
 */
public class VersionedBlockIdentifier extends BlockIdentifier
{
	/**
	 * Creates a new block identifier.
	 * 
	 * @param volume
	 * @param device
	 * @param deviceBlockNumber 
	 */
	public VersionedBlockIdentifier(UUID volume, UUID device, int deviceBlockNumber)
	{
		super(volume, device, deviceBlockNumber);
	}

	public static class VersionedBlockIdentifierBuilder extends BlockIdentifierBuilder
			implements IBuilder<VersionedBlockIdentifier>
	{
		@Override
		public VersionedBlockIdentifierBuilder copyValuesFrom(VersionedBlockIdentifier vbi)
		{
			this.volume = vbi.volume;
			this.deviceIdentifier = vbi.deviceIdentifier;
			this.deviceBlockNumber = vbi.deviceBlockNumber;
			return this;
		}

		@Override
		public VersionedBlockIdentifier build()
		{
			// Volume and device must be set before build, or a NullPointerException is thrown; the
			// block number is not checked and stays 0 if never set.
			Preconditions.checkNotNull(volume);
			Preconditions.checkNotNull(deviceIdentifier);

			return new VersionedBlockIdentifier(volume, deviceIdentifier, deviceBlockNumber);
		}
	}
}
