/*
 * Finds reference nodes for one visitor by running a JCR-SQL2 query in each configured workspace.
 * Every hit is wrapped as a JcrPrivateRecordReference that shares this searcher's managers.
 * Workspaces, root path, name and the enabled flag come from setters, while the managers are
 * injected. Results from all workspaces are merged into one set, and each query runs on a session
 * from the system context.
 */
package info.magnolia.consent.visitor.jcr;

import com.google.common.collect.Streams;

import info.magnolia.cms.core.version.VersionManager;
import info.magnolia.commands.CommandsManager;
import info.magnolia.consent.visitor.VisitorManager;
import info.magnolia.consent.visitor.reference.PrivateRecordReference;
import info.magnolia.consent.visitor.reference.VisitorReferencesSearcher;
import info.magnolia.context.SystemContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.jcr.Node;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import lombok.SneakyThrows;

public class JcrVisitorReferencesSearcher implements VisitorReferencesSearcher {

    private String name;
    /**
     * Stays true unless setEnabled turns it off.
     */
    private boolean enabled = true;
    private List<String> workspaces = new ArrayList<>();
    /**
     * The default "/" searches the whole workspace; the value is placed inside the query brackets
     * as given.
     */
    private String rootPath = "/";

    private final Provider<SystemContext> systemContextProvider;
    private final VisitorManager visitorManager;
    private final CommandsManager commandsManager;
    private final VersionManager versionManager;

    @Inject
    public JcrVisitorReferencesSearcher(Provider<SystemContext> systemContextProvider, VisitorManager visitorManager, CommandsManager commandsManager, VersionManager versionManager) {
        this.systemContextProvider = systemContextProvider;
        this.visitorManager = visitorManager;
        this.commandsManager = commandsManager;
        this.versionManager = versionManager;
    }

    @Override
    public Set<PrivateRecordReference> getReferences(String visitorId) {
        // An empty workspace list, or a disabled searcher, gives an empty set.
        return workspaces.stream()
                .filter(workspace -> enabled)
                .flatMap(workspace -> queryWorkspace(visitorId, workspace))
                .collect(Collectors.toSet());
    }

    @SneakyThrows
    private Stream<PrivateRecordReference> queryWorkspace(String visitorId, String workspace) {
        // Each call asks the provider for the system context and takes that context's session for
        // the workspace.
        QueryManager jcrQueryManager = systemContextProvider.get().getJCRSession(workspace).getWorkspace().getQueryManager();
        // quotes are doubled so the id cannot break out of the string literal
        String escapedVisitorId = visitorId == null ? null : visitorId.replace("'", "''");
        // For visitor id v1 and the default root, the statement reads SELECT * FROM
        // [mgnl:visitorReference] WHERE ISDESCENDANTNODE([/]) AND [visitorId]='v1'; a null id is
        // formatted as the text null.
        Query query = jcrQueryManager.createQuery(String.format("SELECT * FROM [%s] WHERE ISDESCENDANTNODE([%s]) AND [%s]='%s'",
                JcrPrivateRecordReference.NODE_TYPE_REFERENCE,
                rootPath,
                "visitorId",
                escapedVisitorId),
                Query.JCR_SQL2);
        // Nodes from the query result are streamed lazily, each becoming a new reference that
        // shares the injected managers.
        return Streams.stream(query.execute().getNodes()).map(node -> new JcrPrivateRecordReference((Node) node, visitorManager, commandsManager, versionManager));
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setWorkspaces(List<String> workspaces) {
        // Stores the list as passed; the default is an empty list.
        this.workspaces = workspaces;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    @Override
    public String getName() {
        return name;
    }
}
