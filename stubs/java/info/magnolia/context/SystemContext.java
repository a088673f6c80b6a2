/*
 * Stand-in for the host CMS's system context: logs into the repository once per workspace and
 * hands back that session.
 */
package info.magnolia.context;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class SystemContext extends AbstractContext {
    private final Map<String, Session> sessions = new HashMap<>();
    private final Repository repository;
    private final Credentials credentials;

    public SystemContext(Repository repository, Credentials credentials) {
        this.repository = repository;
        this.credentials = credentials;
    }

    /**
     * Each workspace's session is cached once and shared by every thread, where the host's default
     * system context keeps one session per thread.
     */
    @Override
    public synchronized Session getJCRSession(String workspaceName) throws RepositoryException {
        Session session = sessions.get(workspaceName);
        if (session == null) {
            session = repository.login(credentials, workspaceName);
            sessions.put(workspaceName, session);
        }
        return session;
    }
}
