/*
 * Stand-in for the host CMS's node type names: only what the module calls.
 */
package info.magnolia.jcr.util;

public class NodeTypes {

    public static class Content {
        public static final String NAME = "mgnl:content";
    }
}
