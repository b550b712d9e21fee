package com.ibm.portal;

/**
 * A list of values that can be walked with for-each.
 *
 * @param <T> the type of the listed values
 */
public interface IterableListModel<T> extends Iterable<T> {

}
