/*
 * Wraps one JCR node holding a visitor's private data so it can be exported, pruned by consent or
 * erased. Export runs the export command once for the node and once for each stored version,
 * writing each result as a separate zip entry in a shared stream. update removes only properties
 * whose field consent is withdrawn or expired. delete removes every deletable property, then
 * either drops the whole node or, if indelible data remains, rewrites its version history. Both
 * mutators save the node's session and return a location-to-status map in insertion order.
 */
package info.magnolia.consent.visitor.jcr;

import info.magnolia.cms.core.version.VersionManager;
import info.magnolia.commands.CommandsManager;
import info.magnolia.consent.visitor.VisitorManager;
import info.magnolia.consent.visitor.consent.Consent;
import info.magnolia.consent.visitor.consent.ConsentDefinition;
import info.magnolia.consent.visitor.reference.PrivateRecordReference;
import info.magnolia.context.AbstractContext;
import info.magnolia.context.Context;
import info.magnolia.importexport.command.JcrExportCommand;
import info.magnolia.jcr.decoration.ContentDecorator;
import info.magnolia.jcr.decoration.NodePredicateContentDecorator;
import info.magnolia.jcr.iterator.FilteringPropertyIterator;
import info.magnolia.jcr.predicate.JCRMgnlPropertyHidingPredicate;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import lombok.SneakyThrows;

class JcrPrivateRecordReference implements PrivateRecordReference {

    /**
     * Node type that the searcher in this package queries to find reference nodes.
     */
    final static String NODE_TYPE_REFERENCE = "mgnl:visitorReference";
    private final Node node;
    private final VisitorManager visitorManager;
    private final CommandsManager commandsManager;
    private final VersionManager versionManager;

    /**
     * Lets bean tooling map constructor arguments by name; the arguments are stored as given, with
     * no checks.
     */
    @ConstructorProperties({"node", "visitorManager", "commandsManager", "versionManager"})
    JcrPrivateRecordReference(Node node, VisitorManager visitorManager, CommandsManager commandsManager, VersionManager versionManager) {
        this.node = node;
        this.visitorManager = visitorManager;
        this.commandsManager = commandsManager;
        this.versionManager = versionManager;
    }

    @Override
    public void toOutputStream(ReferencesOutputStream outputStream) throws IOException {
        try {
            // The command is looked up on each call from the "visitor-manager" catalog and cast to
            // the nested ExportCommand; a command of another type fails the cast, and the generic
            // catch below rethrows that as IOException.
            ExportCommand command = (ExportCommand) commandsManager.getCommand("visitor-manager", "export");
            command.setOutputStream(outputStream);
            command.setRepository(node.getSession().getWorkspace().getName());
            // Registers the command's content decorator as the filter for this node's workspace,
            // keyed by the repository name just set, so the export passes through that decorator.
            command.setFilters(new HashMap<String, ContentDecorator>() {{
                put(command.getRepository(), command.getContentDecorator());
            }});

            // Entry names follow workspace.identifier.format, e.g. identifier abc in workspace
            // website with format xml gives website.abc.xml; version entries insert the version
            // name before the format.
            ZipEntry zipEntry = new ZipEntry(node.getSession().getWorkspace().getName() + "." + node.getIdentifier() + "." + command.getFormat());
            // The entry must be opened before execute so the command's output lands inside it, and
            // closed before the next one; ReferencesOutputStream ignores close and finish, so the
            // shared stream stays open for other references.
            outputStream.putNextEntry(zipEntry);
            command.setNode(node);
            command.execute();
            outputStream.closeEntry();

            // A null iterator writes only the current node.
            VersionIterator allVersions = versionManager.getAllVersions(node);
            if (allVersions != null) {
                while (allVersions.hasNext()) {
                    Version version = allVersions.nextVersion();
                    zipEntry = new ZipEntry(node.getSession().getWorkspace().getName() + "." + node.getIdentifier() + "." + version.getName() + "." + command.getFormat());
                    outputStream.putNextEntry(zipEntry);
                    // The same command is reused, pointed at each version's frozen node in turn.
                    command.setNode(version.getFrozenNode());
                    command.execute();
                    outputStream.closeEntry();
                }
            }
        } catch (RepositoryException e) {
            // Repository failures surface unchecked, while any other failure, including those from
            // execute, becomes an IOException.
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    @SneakyThrows
    public Map<String, Consent.ConsentStatus> update(Consent consent) {
        // The linked map keeps the log in property iteration order, keyed by the workspace:path of
        // each property.
        Map<String, Consent.ConsentStatus> logs = new LinkedHashMap<>();
        PropertyIterator it = getPropertyIterator();
        while (it.hasNext()) {
            Property property = (Property)it.next();
            // Properties with no entry in the consent's fields get null and are left untouched, as
            // are those with any status other than withdrawn or expired.
            Consent.ConsentStatus consentForProperty = consent.getFields().get(property.getName());
            if (Consent.ConsentStatus.withdrawn.equals(consentForProperty) || Consent.ConsentStatus.expired.equals(consentForProperty)) {
                // A field with no consent definition counts as deletable; only a definition
                // reporting not deletable keeps the property, which is then logged as indelible.
                if (visitorManager.getConsentDefinitionForField(property.getName()).map(ConsentDefinition::isDeletable).orElse(true)) {
                    logs.put(getLocation(property), consentForProperty);
                    property.remove();
                } else {
                    logs.put(getLocation(property), Consent.ConsentStatus.indelible);
                }
            }
        }
        // Property removals stay transient until this save.
        node.getSession().save();
        return logs;
    }

    @Override
    @SneakyThrows
    public Map<String, Consent.ConsentStatus> delete() {
        Map<String, Consent.ConsentStatus> logs = new LinkedHashMap<>();
        PropertyIterator it = getPropertyIterator();
        while (it.hasNext()) {
            Property property = (Property)it.next();
            // Every visible property is checked regardless of consent, using the same deletability
            // rule as update.
            if (visitorManager.getConsentDefinitionForField(property.getName()).map(ConsentDefinition::isDeletable).orElse(true)) {
                logs.put(getLocation(node), Consent.ConsentStatus.withdrawn);
                property.remove();
            } else {
                logs.put(getLocation(node), Consent.ConsentStatus.indelible);
            }
        }
        // The filtered properties are read again after removal; if none are left, the node itself
        // is removed.
        if (!getPropertyIterator().hasNext()) {
            //this node contains no indelible data
            logs.put(getLocation(node), Consent.ConsentStatus.withdrawn);
            node.remove();
        } else {
            // Indelible data remains, so older versions may still hold removed values and the
            // history is rewritten instead of the node being dropped.
            VersionHistory versionHistory = versionManager.getVersionHistory(node);
            if (versionHistory != null) {
                VersionIterator allVersions = versionHistory.getAllVersions();
                allVersions.nextVersion(); // skip the jcr:rootVersion
                versionManager.addVersion(node); //create a version with private properties removed
                while (allVersions.hasNext()) {
                    Version version = (Version) allVersions.next();
                    logs.put(getLocation(version), Consent.ConsentStatus.withdrawn);
                    versionHistory.removeVersion(version.getName());
                }
            }
        }
        // Persists either the node removal or the property and version removals in one step.
        node.getSession().save();
        return logs;
    }

    @Override
    @SneakyThrows
    public String getLocation() {
        return getLocation(node);
    }

    /**
     * Locations read workspace:path, e.g. website:/visitors/v1.
     */
    private String getLocation(Item item) throws RepositoryException {
        return item.getSession().getWorkspace().getName() + ":" + item.getPath();
    }

    /**
     * Filters the node's properties through JCRMgnlPropertyHidingPredicate, so update and delete
     * only see the properties that predicate lets through.
     */
    private PropertyIterator getPropertyIterator() throws RepositoryException {
        return new FilteringPropertyIterator(node.getProperties(), new JCRMgnlPropertyHidingPredicate());
    }

    /**
     * Export command whose source node is set directly rather than resolved from a context;
     * setNode must be called before execute.
     */
    public static class ExportCommand extends JcrExportCommand {
        private Node node;
        /**
         * Default decorator; toOutputStream registers it as the filter for the node's workspace.
         */
        private NodePredicateContentDecorator contentDecorator = new NodePredicateContentDecorator();

        /**
         * Ignores the context and returns the node given to setNode.
         */
        protected Node getJCRNode(Context ctx) {
            return this.node;
        }

        /**
         * Runs the parent export with a context whose getJCRSession returns the current node's own
         * session for any workspace name.
         */
        private void execute() throws Exception {
            super.execute(new AbstractContext() {

                @Override
                public Session getJCRSession(String workspaceName) throws RepositoryException {
                    return ExportCommand.this.node.getSession();
                }
            });
        }

        public void setNode(Node node) {
            this.node = node;
        }

        public void setContentDecorator(NodePredicateContentDecorator contentDecorator) {
            this.contentDecorator = contentDecorator;
        }

        public Node getNode() {
            return node;
        }

        public NodePredicateContentDecorator getContentDecorator() {
            return contentDecorator;
        }

    }
}
