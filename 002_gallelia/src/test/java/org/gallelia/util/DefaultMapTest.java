/*
 * Checks DefaultMap.get: an existing key returns its stored value without the factory, and a
 * missing key gets a value from the factory that is stored in the backing map and returned again
 * by later gets.
 */
package org.gallelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DefaultMapTest {

	@Test
	public void getCreatesOneValuePerKeyAndKeepsIt() {
		// Collects every value the factory makes, so the number of factory calls can be checked.
		final List<List<String>> created = new ArrayList<List<String>>();
		Map<String, List<String>> backing = new HashMap<String, List<String>>();
		List<String> existing = new ArrayList<String>();
		backing.put("old", existing);
		Map<String, List<String>> map = new DefaultMap<String, List<String>>(backing, new ValueFactory<List<String>>() {
			@Override
			public List<String> create() {
				List<String> value = new ArrayList<String>();
				created.add(value);
				return value;
			}
		});

		assertSame(existing, map.get("old"));
		List<String> first = map.get("new");
		assertSame(first, map.get("new"));
		assertSame(first, backing.get("new"));
		// One call in all: neither the get of "old" nor the second get of "new" used the factory.
		assertEquals(1, created.size());
	}
}
