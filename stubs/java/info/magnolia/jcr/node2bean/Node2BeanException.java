/*
 * Stand-in for the host CMS's node-to-bean error.
 */
package info.magnolia.jcr.node2bean;

public class Node2BeanException extends Exception {

    public Node2BeanException(Throwable cause) {
        super(cause);
    }
}
