package org.gallelia.util;

/**
 * Interface for builders.
 * 
 * @param <T> The type being built.
 */
public interface IBuilder<T> {
	
	/**
	 * Copy values from an existing object.
	 * @param other The object to copy values from.
	 * @return This builder.
	 */
	public IBuilder<T> copyValuesFrom(T other);
	
	/**
	 * Build an object with the desired values.
	 * @return The new object.
	 */
	public T build();

}
