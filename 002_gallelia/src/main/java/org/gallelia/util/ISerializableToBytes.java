package org.gallelia.util;

/**
 * Implemented by types that can write themselves as a byte array.
 */
public interface ISerializableToBytes {
	/**
	 * Serialize this object to a byte array.
	 * 
	 * @return The byte array representing this object.
	 */
	public byte[] toBytes();
}
