/*
 * Stand-in for the host CMS's node utilities: only what the module calls.
 */
package info.magnolia.jcr.util;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class NodeUtil {

    /**
     * Returns the node at relPath, adding it and any missing parents with the given type. Does not save.
     */
    public static Node createPath(Node parent, String relPath, String primaryNodeTypeName) throws RepositoryException {
        Node node = parent;
        for (String name : relPath.split("/")) {
            node = node.hasNode(name) ? node.getNode(name) : node.addNode(name, primaryNodeTypeName);
        }
        return node;
    }
}
