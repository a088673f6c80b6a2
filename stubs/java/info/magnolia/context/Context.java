/*
 * Stand-in for the host CMS's context API: only what the module calls.
 */
package info.magnolia.context;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface Context {

    Session getJCRSession(String workspaceName) throws RepositoryException;
}
