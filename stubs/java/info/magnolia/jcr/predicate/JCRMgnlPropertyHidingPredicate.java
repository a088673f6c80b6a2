/*
 * Stand-in for the host CMS's predicate that hides the jcr: and mgnl: properties.
 */
package info.magnolia.jcr.predicate;

import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.predicate.Predicate;

public class JCRMgnlPropertyHidingPredicate implements Predicate {

    @Override
    public boolean evaluate(Object object) {
        try {
            String name = ((Property) object).getName();
            return !name.startsWith("jcr:") && !name.startsWith("mgnl:");
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }
}
