/*
 * Stand-in for the host CMS's node filter; with no predicate set it lets every node through.
 */
package info.magnolia.jcr.decoration;

public class NodePredicateContentDecorator implements ContentDecorator {
}
