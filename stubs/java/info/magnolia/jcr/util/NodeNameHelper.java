/*
 * Stand-in for the host CMS's node name helper: legal and unique JCR names.
 */
package info.magnolia.jcr.util;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class NodeNameHelper {

    /**
     * Replaces each character that is not a letter, digit, dot, dash or underscore with a dash.
     */
    public String getValidatedName(String name) {
        return name.replaceAll("[^\\w.-]", "-");
    }

    /**
     * The name itself, or name-N with the lowest N not yet used under parent.
     */
    public String getUniqueName(Node parent, String name) throws RepositoryException {
        String unique = name;
        for (int i = 1; parent.hasNode(unique); i++) {
            unique = name + "-" + i;
        }
        return unique;
    }
}
