/*
 * Stand-in for the host CMS's version manager, over JCR versioning of mix:versionable nodes.
 */
package info.magnolia.cms.core.version;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

public class VersionManager {

    /**
     * Null where the node is not versionable.
     */
    public VersionHistory getVersionHistory(Node node) throws RepositoryException {
        return node.isNodeType("mix:versionable") ? jcrVersionManager(node).getVersionHistory(node.getPath()) : null;
    }

    /**
     * Null where the node is not versionable; else all versions, jcr:rootVersion first.
     */
    public VersionIterator getAllVersions(Node node) throws RepositoryException {
        VersionHistory versionHistory = getVersionHistory(node);
        return versionHistory == null ? null : versionHistory.getAllVersions();
    }

    /**
     * Saves the session, as a check-in refuses unsaved changes, then checks the node in and out.
     */
    public Version addVersion(Node node) throws RepositoryException {
        node.getSession().save();
        Version version = jcrVersionManager(node).checkin(node.getPath());
        jcrVersionManager(node).checkout(node.getPath());
        return version;
    }

    private javax.jcr.version.VersionManager jcrVersionManager(Node node) throws RepositoryException {
        return node.getSession().getWorkspace().getVersionManager();
    }
}
