/*
 * Stand-in for the host CMS's filtering property iterator: the properties that the predicate lets through.
 */
package info.magnolia.jcr.iterator;

import javax.jcr.PropertyIterator;

import org.apache.jackrabbit.commons.iterator.FilteredRangeIterator;
import org.apache.jackrabbit.commons.iterator.PropertyIteratorAdapter;
import org.apache.jackrabbit.commons.predicate.Predicate;

public class FilteringPropertyIterator extends PropertyIteratorAdapter {

    public FilteringPropertyIterator(PropertyIterator properties, Predicate predicate) {
        super(new FilteredRangeIterator(properties, predicate));
    }
}
