package com.ibm.portal;

/**
 * Values looked up by key.
 *
 * @param <K> the type of the keys
 * @param <E> the type of the listed entries
 */
public interface MetaData<K, E> {

	/**
	 * Returns the value stored under key, or null where there is none.
	 */
	String getValue(K key);

}
