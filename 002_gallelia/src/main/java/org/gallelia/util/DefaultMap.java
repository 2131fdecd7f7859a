package org.gallelia.util;

import com.google.common.collect.ForwardingMap;

import java.util.Map;

/**
 * A map whose get creates, stores and returns a value from the factory when the key is absent,
 * so every get for one key returns the same instance.
 */
public class DefaultMap<K, V> extends ForwardingMap<K, V> {
	
	private final Map<K, V> m_backingMap;
	private final ValueFactory<V> m_valueFactory;
	
	public DefaultMap(Map<K, V> backingMap, ValueFactory<V> valueFactory) {
		m_backingMap = backingMap;
		m_valueFactory = valueFactory;
	}
	
	@Override
	protected Map<K, V> delegate() {
		return m_backingMap;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		V value = m_backingMap.get(key);
		if (value == null) {
			value = m_valueFactory.create();
			m_backingMap.put((K) key, value);
		}
		return value;
	}
}
