package com.ixvetro.utils;

import java.util.Hashtable;

/**
 * A Hashtable for use by a single thread.
 */
public class UnsyncHashtable extends Hashtable {
}
