/*
 * Exercises the private-record references that the host's website searcher finds for a visitor:
 * finding them, clearing fields by the visitor's confirmed consents, deleting a visitor's data,
 * and exporting it as one zip. Each test builds records in the website workspace through record,
 * then drives the VisitorManager and checks the website nodes, their versions and the visitors
 * workspace. ExampleHost configures contact (email, phone) as deletable and account (username) as
 * not deletable, and that split decides which fields each test expects to survive.
 */
package info.magnolia.consent.visitor.jcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.cms.core.version.VersionManager;
import info.magnolia.consent.visitor.VisitorManager;
import info.magnolia.consent.visitor.consent.Consent.ConsentStatus;
import info.magnolia.consent.visitor.impl.ConfiguredConsent;
import info.magnolia.consent.visitor.impl.JcrBasedVisitorManager;
import info.magnolia.consent.visitor.reference.PrivateRecordReference;
import info.magnolia.consent.visitor.reference.PrivateRecordReference.ReferencesOutputStream;
import info.magnolia.jcr.util.NodeTypes;
import info.magnolia.jcr.util.NodeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionIterator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.ExampleHost;

class JcrPrivateRecordReferenceTest {
    /**
     * Used both to build versions in record and to read them back afterwards.
     */
    private final VersionManager versionManager = new VersionManager();
    private ExampleHost host;
    private VisitorManager visitorManager;
    private Session website;

    @BeforeEach
    void setUp() throws Exception {
        host = new ExampleHost();
        visitorManager = host.getVisitorManager();
        // The same cached session the system context gives any caller for the website workspace.
        website = host.getSystemContext().getJCRSession(ExampleHost.WEBSITE);
    }

    @AfterEach
    void tearDown() {
        host.close();
    }

    @Test
    void getReferencesFindsTheVisitorsRecordsUnlessDisabled() throws Exception {
        // Two records of v1 at different depths, plus one of v2 that must not be returned.
        record("/form", "v1", false);
        record("/site/page/form", "v1", false);
        record("/other", "v2", false);

        Set<String> locations = visitorManager.getReferences("v1").stream().map(PrivateRecordReference::getLocation).collect(Collectors.toSet());

        // A location is the workspace name, a colon and the node path.
        assertEquals(Set.of("website:/form", "website:/site/page/form"), locations);
        // With the only searcher disabled, no record is found at all.
        host.getSearcher().setEnabled(false);
        assertTrue(visitorManager.getReferences("v1").isEmpty());
    }

    @Test
    void updateReferencesRemovesWithdrawnAndExpiredFieldsAndKeepsIndelibleOnes() throws Exception {
        // Of these fields, email and phone belong to the deletable contact definition, username to
        // the non-deletable account definition, and nickname to no definition.
        Node form = record("/form", "v1", false, "email", "phone", "username", "nickname");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Worked case: withdrawn email is removed. Withdrawn username is kept, because account is
        // not deletable, and is logged as indelible. Given nickname stays and gets no log.
        visitorManager.confirmConsent(visitorManager.addConsent("v1", ConfiguredConsent.builder()
                .field("email", ConsentStatus.withdrawn).field("username", ConsentStatus.withdrawn).field("nickname", ConsentStatus.given).build()));
        // Given but expired yesterday, so phone counts as expired and is removed.
        visitorManager.confirmConsent(visitorManager.addConsent("v1", ConfiguredConsent.builder().field("phone", ConsentStatus.given).expire(yesterday).build()));

        // The result maps each affected field's location (the record location, a slash and the
        // field name) to the status that decided its fate.
        Map<String, ConsentStatus> logs = visitorManager.updateReferences("v1");

        assertEquals(Map.of("website:/form/email", ConsentStatus.withdrawn, "website:/form/phone", ConsentStatus.expired,
                "website:/form/username", ConsentStatus.indelible), logs);
        assertFalse(form.hasProperty("email") || form.hasProperty("phone"));
        assertTrue(form.hasProperty("username") && form.hasProperty("nickname"));
        // A fresh session sees only saved data, so this checks that the log was saved and is not
        // just pending in the shared session.
        Session newSession = host.getRepository().login(ExampleHost.CREDENTIALS, JcrBasedVisitorManager.WORKSPACE);
        // The log property name is the field location with ':' and '/' turned into dashes, so
        // website:/form/username gives website--form-username.
        assertEquals("indelible", newSession.getNode("/v1/logs").getProperty("website--form-username").getString());
        newSession.logout();
    }

    @Test
    void confirmDeletionRemovesDeletableDataAndOldVersions() throws Exception {
        // An unversioned record whose only field, email, is deletable.
        record("/form", "v1", false, "email");
        // A versioned record that mixes a deletable field with a non-deletable one.
        Node account = record("/account", "v1", true, "email", "username");

        visitorManager.confirmDeletion(visitorManager.requestVisitorDeletion("v1"));

        // With nothing non-deletable left, the whole /form node is removed rather than emptied.
        assertFalse(website.nodeExists("/form"));
        // The deletable field and the visitor link go; username stays because account is not
        // deletable.
        assertFalse(account.hasProperty("email") || account.hasProperty("visitorId"));
        assertEquals("username-value", account.getProperty("username").getString());
        // record made versions 1.0 and 1.1, both holding email. Afterwards, only the root version
        // and a single version without email remain.
        VersionIterator versions = versionManager.getAllVersions(account);
        assertEquals("jcr:rootVersion", versions.nextVersion().getName());
        assertFalse(versions.nextVersion().getFrozenNode().hasProperty("email"));
        assertFalse(versions.hasNext());
        // The visitor's own node in the visitors workspace is removed as well.
        assertFalse(host.getSystemContext().getJCRSession(JcrBasedVisitorManager.WORKSPACE).nodeExists("/v1"));
    }

    @Test
    void toOutputStreamWritesEachRecordAndItsVersionsIntoOneZip() throws Exception {
        // The identifiers are kept because the zip entry names are built from them.
        String form = record("/form", "v1", false, "email").getIdentifier();
        String account = record("/account", "v1", true, "username").getIdentifier();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // All references share one stream, so every record lands in the same archive.
        ReferencesOutputStream out = new ReferencesOutputStream(bytes);

        for (PrivateRecordReference reference : visitorManager.getReferences("v1")) {
            reference.toOutputStream(out);
        }
        // The bytes are read only after closeStream, once every reference has written its entries.
        out.closeStream();

        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // readAllBytes reads the current entry to its end, so each map value is one
                // entry's XML.
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Each node gives workspace.identifier.xml, and each of its versions gives
        // workspace.identifier.versionName.xml. The account's versions are jcr:rootVersion, 1.0
        // and 1.1; the unversioned form has none.
        assertEquals(Set.of("website." + form + ".xml", "website." + account + ".xml", "website." + account + ".jcr:rootVersion.xml",
                "website." + account + ".1.0.xml", "website." + account + ".1.1.xml"), entries.keySet());
        assertTrue(entries.get("website." + form + ".xml").contains("email-value"));
        // The export of the latest version holds the field value.
        assertTrue(entries.get("website." + account + ".1.1.xml").contains("username-value"));
    }

    /**
     * A record naming the visitor, with each field's value field-value; a versionable one gets two versions.
     */
    private Node record(String path, String visitorId, boolean versionable, String... fields) throws RepositoryException {
        // The leading slash is cut so the path is taken relative to the root node.
        Node node = NodeUtil.createPath(website.getRootNode(), path.substring(1), NodeTypes.Content.NAME);
        node.addMixin("mgnl:visitorReference");
        node.setProperty("visitorId", visitorId);
        for (String field : fields) {
            node.setProperty(field, field + "-value");
        }
        // mix:versionable must be added before addVersion checks the node in. The two calls give
        // versions 1.0 and 1.1 after jcr:rootVersion.
        if (versionable) {
            node.addMixin("mix:versionable");
            versionManager.addVersion(node);
            versionManager.addVersion(node);
        }
        // addVersion saves on its own, but an unversioned record is persisted only by this save.
        website.save();
        return node;
    }
}
