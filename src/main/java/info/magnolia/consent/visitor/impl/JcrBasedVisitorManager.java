/*
 * Keeps visitors and their consents in the JCR workspace named visitors, with sessions taken from
 * the system context. Each visitor is a mgnl:visitor node under the root, found by its visitorId
 * property and created on first use by getOrCreateVisitorNode. getVisitor, addConsent,
 * updateReferences and requestVisitorDeletion all go through that method. Consents are stored as
 * uniquely named child nodes under consents and count only once enabled. Records outside the
 * workspace are reached through the searchers configured on VisitorManagerModule, which
 * updateReferences and confirmDeletion use to update or delete them.
 */
package info.magnolia.consent.visitor.impl;

import info.magnolia.consent.visitor.Visitor;
import info.magnolia.consent.visitor.VisitorManager;
import info.magnolia.consent.visitor.VisitorManagerModule;
import info.magnolia.consent.visitor.consent.Consent;
import info.magnolia.consent.visitor.consent.ConsentDefinition;
import info.magnolia.consent.visitor.reference.PrivateRecordReference;
import info.magnolia.context.SystemContext;
import info.magnolia.jcr.node2bean.Node2BeanException;
import info.magnolia.jcr.node2bean.Node2BeanProcessor;
import info.magnolia.jcr.util.NodeNameHelper;
import info.magnolia.jcr.util.NodeTypes;
import info.magnolia.jcr.util.NodeUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import lombok.NonNull;
import lombok.SneakyThrows;

public class JcrBasedVisitorManager implements VisitorManager {
    /**
     * Every session in this class is opened on this workspace through the system context.
     */
    public static final String WORKSPACE = "visitors";
    private static final String CONSENTS_NODE_NAME = "consents";
    private static final String FIELDS_NODE_NAME = "fields";
    private static final String DELETION_ID_NODE_NAME = "deletionId";
    private static final String VISITOR_NODE_TYPE = "mgnl:visitor";
    private static final String CONSENT_NODE_TYPE = "mgnl:consent";

    private final Node2BeanProcessor node2BeanProcessor;
    private final Provider<SystemContext> systemContextProvider;
    private final Provider<VisitorManagerModule> visitorManagerModuleProvider;
    private final NodeNameHelper nodeNameHelper;

    @Inject
    public JcrBasedVisitorManager(Node2BeanProcessor node2BeanProcessor,
                                  Provider<SystemContext> systemContextProvider,
                                  Provider<VisitorManagerModule> visitorManagerModuleProvider,
                                  NodeNameHelper nodeNameHelper) {
        this.node2BeanProcessor = node2BeanProcessor;
        this.systemContextProvider = systemContextProvider;
        this.visitorManagerModuleProvider = visitorManagerModuleProvider;
        this.nodeNameHelper = nodeNameHelper;
    }

    @Override
    @SneakyThrows({RepositoryException.class, Node2BeanException.class})
    public Visitor getVisitor(String visitorId) {
        // A lookup never returns null: an unknown id first gets a new, empty visitor node that is
        // saved.
        Node visitorNode = getOrCreateVisitorNode(visitorId);
        // The node becomes a ConfiguredVisitor, whose getConsent merges the stored consents.
        return (Visitor) node2BeanProcessor.toBean(visitorNode, ConfiguredVisitor.class);
    }

    @Override
    @SneakyThrows(RepositoryException.class)
    public String addConsent(String visitorId, Consent newConsent) {
        Node visitorNode = getOrCreateVisitorNode(visitorId);
        // createPath reuses an existing consents node, so all consents of one visitor share a
        // single parent.
        Node consentsNode = NodeUtil.createPath(visitorNode, CONSENTS_NODE_NAME, CONSENT_NODE_TYPE);
        // A unique name based on "0" keeps earlier consents of the same visitor from being
        // overwritten.
        Node consentNode = consentsNode.addNode(nodeNameHelper.getUniqueName(consentsNode, "0"), CONSENT_NODE_TYPE);
        // The source is stored with JCR type URI, so it must convert to a URI value.
        consentNode.setProperty(ConfiguredConsent.PROPERTY_SOURCE, newConsent.getSource(), PropertyType.URI);
        consentNode.setProperty(ConfiguredConsent.PROPERTY_EXPIRE, newConsent.getExpire());
        // The flag is copied as given. A consent saved with false is ignored by
        // ConfiguredVisitor.getConsent until confirmConsent sets it.
        consentNode.setProperty(ConfiguredConsent.PROPERTY_ENABLED, newConsent.isEnabled());
        Node fieldsNode = NodeUtil.createPath(consentNode, FIELDS_NODE_NAME, NodeTypes.Content.NAME);
        for (Map.Entry<String, Consent.ConsentStatus> field : newConsent.getFields().entrySet()) {
            // Statuses are stored by enum name, such as given or withdrawn, with one property per
            // field name.
            fieldsNode.setProperty(field.getKey(), field.getValue().toString());
        }
        // Nothing is persisted until this save. The returned identifier is what confirmConsent
        // later expects.
        visitorNode.getSession().save();
        return consentNode.getIdentifier();
    }

    @Override
    @SneakyThrows(RepositoryException.class)
    public Map<String, Consent.ConsentStatus> updateReferences(String visitorId) {
        // The merged consent already leaves out unconfirmed consents and marks past-expiry fields
        // as expired.
        Consent consent = getVisitor(visitorId).getConsent();
        Map<String, Consent.ConsentStatus> logs = new LinkedHashMap<>();
        // Each reference returns its own log map. When two return the same key, putAll keeps the
        // one met later in set iteration order.
        getReferences(visitorId).forEach(privateRecordReference -> logs.putAll(privateRecordReference.update(consent)));
        Node visitorNode = getOrCreateVisitorNode(visitorId);
        // Logs go under a logs child of the visitor node, with one property per log key.
        Node logsNode = NodeUtil.createPath(visitorNode, "logs", NodeTypes.Content.NAME);
        for (Map.Entry<String, Consent.ConsentStatus> entry : logs.entrySet()) {
            // Keys pass through getValidatedName so that they can serve as property names.
            logsNode.setProperty(nodeNameHelper.getValidatedName(entry.getKey()), entry.getValue().toString());
        }
        visitorNode.getSession().save();
        return logs;
    }

    @Override
    @SneakyThrows(RepositoryException.class)
    public void confirmConsent(String consentId) {
        // The id is a node identifier as returned by addConsent. An unknown one makes
        // getNodeByIdentifier throw, and SneakyThrows passes that on unchecked.
        Session session = systemContextProvider.get().getJCRSession(WORKSPACE);
        session.getNodeByIdentifier(consentId).setProperty(ConfiguredConsent.PROPERTY_ENABLED, true);
        session.save();
    }

    @Override
    public Set<PrivateRecordReference> getReferences(String visitorId) {
        // References from all searchers are merged into one set, so duplicates collapse according
        // to PrivateRecordReference equality.
        return visitorManagerModuleProvider.get().getVisitorReferencesSearchers().stream()
                .flatMap(visitorReferencesSearcher -> visitorReferencesSearcher.getReferences(visitorId).stream())
                .collect(Collectors.toSet());
    }

    @Override
    @SneakyThrows(RepositoryException.class)
    public String requestVisitorDeletion(@NonNull String visitorId) {
        Node visitorNode = getOrCreateVisitorNode(visitorId);
        // The marker is a child of the visitor node, so confirmDeletion finds the visitor by
        // taking the marker's parent. Repeated requests add further uniquely named markers.
        Node deletionNode = visitorNode.addNode(nodeNameHelper.getUniqueName(visitorNode, DELETION_ID_NODE_NAME), NodeTypes.Content.NAME);
        deletionNode.getSession().save();
        return deletionNode.getIdentifier();
    }

    @Override
    @SneakyThrows(RepositoryException.class)
    public void confirmDeletion(@NonNull String deletionId) {
        Session session = systemContextProvider.get().getJCRSession(WORKSPACE);
        // Precondition: deletionId comes from requestVisitorDeletion, so the parent of its node is
        // the visitor node.
        Node visitorNode = session.getNodeByIdentifier(deletionId).getParent();
        // The id is read before the node is removed, because it is needed to find the visitor's
        // references.
        String visitorId = visitorNode.getProperty(Visitor.PROPERTY_VISITOR_ID).getString();
        // External records are deleted first. If a delete throws, the visitor node stays and
        // nothing is saved.
        getReferences(visitorId).forEach(PrivateRecordReference::delete);
        visitorNode.remove();
        // Removing the visitor node also removes its consents, logs and deletion markers.
        session.save();
    }

    @Override
    public Optional<ConsentDefinition> getConsentDefinitionForField(@NonNull String fieldName) {
        // When several definitions list the same field, the first in configured order wins. If
        // none lists it, the Optional is empty.
        return visitorManagerModuleProvider.get().getPersonalFields().stream().filter(consentDefinition -> consentDefinition.getFieldNames().contains(fieldName)).findFirst();
    }

    /**
     * The node name is a validated form of the id, while the raw id goes into the visitorId
     * property; that is why lookups query the property rather than a path. Saving at once lets
     * later queries find the node.
     */
    protected synchronized Node createVisitor(String visitorId) throws RepositoryException {
        Session session = systemContextProvider.get().getJCRSession(WORKSPACE);
        Node parent = session.getRootNode();
        Node visitor = parent.addNode(nodeNameHelper.getValidatedName(visitorId), VISITOR_NODE_TYPE);
        visitor.setProperty(Visitor.PROPERTY_VISITOR_ID, visitorId);
        session.save();
        return visitor;
    }

    private synchronized Node getOrCreateVisitorNode(String visitorId) throws RepositoryException {
        // Lookup and creation run under the same lock on this manager, so two calls on this
        // instance cannot both create a node for one id.
        QueryManager jcrQueryManager = systemContextProvider.get().getJCRSession(WORKSPACE).getWorkspace().getQueryManager();
        // single quotes are doubled so the id stays a string literal in the query
        String escapedVisitorId = String.valueOf(visitorId).replace("'", "''");
        Query query = jcrQueryManager.createQuery(
                String.format("SELECT * FROM [%s] WHERE ISDESCENDANTNODE([%s]) AND [%s]='%s'",
                        VISITOR_NODE_TYPE, "/", Visitor.PROPERTY_VISITOR_ID, escapedVisitorId),
                Query.JCR_SQL2);
        NodeIterator nodes = query.execute().getNodes();
        // If several nodes match, only the first one returned is used.
        return nodes.hasNext() ? nodes.nextNode() : createVisitor(visitorId);
    }
}
