/*
 * Stand-in for the host CMS's content decorator: the filter type that JcrExportCommand takes.
 */
package info.magnolia.jcr.decoration;

public interface ContentDecorator {
}
