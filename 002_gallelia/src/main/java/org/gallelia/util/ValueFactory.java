/*
 * Creates a value on demand; ObjectEscrow calls it while its held value is null.
 */
package org.gallelia.util;

public interface ValueFactory<T> {
	public T create();
}
