package org.gallelia.miladex.filesystem.identifier;

import com.google.common.base.Objects;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.gallelia.util.ISerializableToBytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a generic identifier used for direct addressing of data
 * blocks.
 * <p/>
 * The block is identified by the UUID of its volume, the UUID of its device and
 * a 32 bits integer which represents the block offset in that device.
 *
 */
public abstract class BlockIdentifier implements ISerializableToBytes {

	/** Logger **/
	private static final Logger log = LoggerFactory.getLogger(BlockIdentifier.class);
	/**
	 * Volume this block belongs to.
	 */
	public final UUID volume;
	/**
	 * Device UUID, this UUID is not the same UUID of the enclosed
	 * filesystem or volume.
	 */
	public final UUID deviceIdentifier;
	/**
	 * Represents the block position offset (in blocks) in the identified
	 * data device.
	 */
	public final int deviceBlockNumber;

	/**
	 * Creates a new identifier for a block.
	 *
	 * @param volume Volume ID that this block is stored on.
	 * @param device Device ID within the volume that identifies this block.
	 * @param blockNumber Block number within the device that identifies this block.
	 */
	public BlockIdentifier(UUID volume, UUID device, int blockNumber)
  {
		// Fields are stored as given; toBytes needs volume and device to be non-null.
		this.volume = volume;
		this.deviceIdentifier = device;
		this.deviceBlockNumber = blockNumber;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Compares only the three location fields, so instances of different subclasses with the
		// same values are equal here.
		if (obj instanceof BlockIdentifier) {
			BlockIdentifier other = (BlockIdentifier) obj;
			return Objects.equal(volume, other.volume)
					&& Objects.equal(deviceIdentifier, other.deviceIdentifier)
					&& Objects.equal(deviceBlockNumber, other.deviceBlockNumber);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(volume, deviceIdentifier, deviceBlockNumber);
	}

	@Override
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			// The layout is 36 big-endian bytes: volume high and low longs, device high and low
			// longs, then the 4-byte block number.
			daos.writeLong(this.volume.getMostSignificantBits());
			daos.writeLong(this.volume.getLeastSignificantBits());
			daos.writeLong(this.deviceIdentifier.getMostSignificantBits());
			daos.writeLong(this.deviceIdentifier.getLeastSignificantBits());
			daos.writeInt(this.deviceBlockNumber);
			return baos.toByteArray();
		} catch (IOException ex) {
			log.error("ByteArrayOutputStream broke.", ex);
			throw new RuntimeException("ByteArrayOutputStream broke.");
		}
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("volumeId", volume).add("deviceId",
			deviceIdentifier).add("deviceBlockNumber", deviceBlockNumber).toString();
	}

	/**
	 * Unset UUIDs stay null and an unset block number stays 0.
	 */
	public static abstract class BlockIdentifierBuilder {

		protected UUID volume;
		protected UUID deviceIdentifier;
		protected int deviceBlockNumber;

		/**
		 * Each setter returns the builder so calls can be chained.
		 */
		public BlockIdentifierBuilder volume(UUID volume) {
			this.volume = volume;

			return this;
		}

		public BlockIdentifierBuilder deviceIdentifier(UUID deviceIdentifier) {
			this.deviceIdentifier = deviceIdentifier;

			return this;
		}

		public BlockIdentifierBuilder deviceBlockNumber(int deviceBlockNumber) {
			this.deviceBlockNumber = deviceBlockNumber;

			return this;
		}

		/**
		 * Builders are equal when they hold the same three values, whatever the builder class.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof BlockIdentifierBuilder) {
				BlockIdentifierBuilder other = (BlockIdentifierBuilder) obj;
				return Objects.equal(volume, other.volume)
						&& Objects.equal(deviceIdentifier, other.deviceIdentifier)
						&& Objects.equal(deviceBlockNumber, other.deviceBlockNumber);
			}

			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(volume, deviceIdentifier, deviceBlockNumber);
		}
	}
}
