package com.ixvetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The pool's growth and its record of handed-out objects.
 */
public class ObjectPoolTest {

	@Test
	public void growthMakesOnlyTheMissingObjects() {
		ObjectPool pool = new ObjectPool(2, StringBuilder.class);
		for (int i = 0; i < 3; i++)
			pool.getObject();
		// The second growth takes the pool from 2 to 4, so one object is left free.
		assertEquals(4, pool.size());
		assertEquals(1, pool.available());
		pool.getObject();
		assertEquals(0, pool.available());
		pool.getObject();
		assertEquals(8, pool.size());
		assertEquals(3, pool.available());
	}

	@Test
	public void equalObjectsInUseAreKeptApart() {
		ObjectPool pool = new ObjectPool(2, ArrayList.class);
		Object first = pool.getObject();
		Object second = pool.getObject();
		assertEquals(0, pool.available());
		pool.releaseObject(first);
		// Only the first was released, so it is the one handed out again, and the second stays in use.
		Object again = pool.getObject();
		assertNotSame(second, again);
		pool.releaseObject(second);
		pool.releaseObject(again);
		assertEquals(2, pool.available());
	}
}
