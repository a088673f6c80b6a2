/*
 * Stand-in for the host CMS's base context: only what the module calls.
 */
package info.magnolia.context;

public abstract class AbstractContext implements Context {
}
