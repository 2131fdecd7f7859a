/*
 * Mutable holder whose public field anyone holding the reference can read and reassign.
 */
package org.gallelia.util;

public class ValueReference<T> {
	public T value;
	
	public ValueReference(T value) {
		this.value = value;
	}
}
