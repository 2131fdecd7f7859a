/*
 * Holds one lazily created value; getValue returns null until initalize has run.
 */
package org.gallelia.util;

public class ObjectEscrow <T> {
	
	private final ValueFactory<T> m_factory;
	
	private T m_value = null;
	
	public ObjectEscrow(ValueFactory<T> factory) {
		m_factory = factory;
	}
	
	public T getValue() {
		return this.m_value;
	}
	
	public void initalize() {
		// If the factory returns null, the value stays null and the next call tries creation
		// again.
		if (this.m_value == null) {
			this.m_value = m_factory.create();
		}
	}
}
