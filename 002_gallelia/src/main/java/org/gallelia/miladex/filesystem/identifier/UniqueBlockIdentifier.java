package org.gallelia.miladex.filesystem.identifier;

import com.google.common.base.Objects;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.gallelia.miladex.crypto.Hash;
import org.gallelia.util.ISerializableToBytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies a block by its location and the digest of its content.
 *
 */
public class UniqueBlockIdentifier extends BaseUniqueBlockIdentifier
		implements ISerializableToBytes

{
    private static final Logger log = LoggerFactory.getLogger(UniqueBlockIdentifier.class);

    /**
     * The secure hash of the block used as key or reference to be stored
     * and retrieved from the file system.
     */
    public final Hash digest;

	/**
	 * Creates a new block identifier.
	 *
	 * @param volume Volume this block is stored upon.
	 * @param device Device this block is stored upon.
	 * @param deviceBlockNumber Block number on the device.
	 * @param digest The secure hash of the block used as key to be stored and
	 * retrieved from the blocking stored layer.
	 */
	public UniqueBlockIdentifier(UUID volume, UUID device, int deviceBlockNumber, Hash digest)
	{
        super(volume, device, deviceBlockNumber);
		// The digest is part of identity, so the same location with other content gives a
		// different identifier.
		this.digest = digest;
	}

	@Override
    public String toString() {
		return Objects.toStringHelper(this)
			.add("volumeId", volume)
			.add("deviceId", deviceIdentifier)
			.add("deviceBlockNumber", deviceBlockNumber)
			.add("blockDigest", digest)
        .toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Unlike BlockIdentifier.equals, only the exact same class matches, and the digest must
        // match too.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UniqueBlockIdentifier other = (UniqueBlockIdentifier) obj;
        if (this.deviceIdentifier != other.deviceIdentifier && (this.deviceIdentifier == null || !this.deviceIdentifier.equals(other.deviceIdentifier))) {
            return false;
        }
        if (this.deviceBlockNumber != other.deviceBlockNumber) {
            return false;
        }
        if (this.digest != other.digest && (this.digest == null || !this.digest.equals(other.digest))) {
            return false;
        }
        if (this.volume != other.volume && (this.volume == null || !this.volume.equals(other.volume))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 73 * hash + (this.deviceIdentifier != null ? this.deviceIdentifier.hashCode() : 0);
        // The block number is added directly, and 73 multiplies the running hash before each
        // field.
        hash = 73 * hash + this.deviceBlockNumber;
        hash = 73 * hash + (this.digest != null ? this.digest.hashCode() : 0);
        hash = 73 * hash + (this.volume != null ? this.volume.hashCode() : 0);
        return hash;
    }

    @Override
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            // Uses the same 36-byte location layout as BlockIdentifier, followed by the digest's
            // own bytes.
            daos.writeLong(this.volume.getMostSignificantBits());
            daos.writeLong(this.volume.getLeastSignificantBits());
            daos.writeLong(this.deviceIdentifier.getMostSignificantBits());
            daos.writeLong(this.deviceIdentifier.getLeastSignificantBits());
            daos.writeInt(this.deviceBlockNumber);
            // A null digest fails here with a NullPointerException.
            baos.write(this.digest.toBytes());
            return baos.toByteArray();
        }
        catch (IOException ex) {
            log.error("ByteArrayOutputStream broke.", ex);
            throw new RuntimeException("ByteArrayOutputStream broke.");
        }
    }
}
