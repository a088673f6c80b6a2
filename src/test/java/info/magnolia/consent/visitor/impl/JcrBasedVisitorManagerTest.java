/*
 * Exercises JcrBasedVisitorManager against the in-memory repository of a fresh ExampleHost for
 * each test, reading results back through the visitors workspace session. getVisitor creates
 * visitors, and addConsent stores consents. A consent only counts once confirmConsent enables it.
 * A visitor's merged consent folds the confirmed consents field by field and marks those past
 * their expiry as expired. Field look-ups walk the module's personal-field definitions in list
 * order.
 */
package info.magnolia.consent.visitor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.consent.visitor.VisitorManager;
import info.magnolia.consent.visitor.consent.Consent.ConsentStatus;
import info.magnolia.consent.visitor.consent.ConsentDefinition;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.ExampleHost;

class JcrBasedVisitorManagerTest {
    private ExampleHost host;
    private VisitorManager visitorManager;
    private Session visitors;

    @BeforeEach
    void setUp() throws Exception {
        // A new host for each test gives it its own temporary repository, so no visitor or consent
        // carries over between tests.
        host = new ExampleHost();
        visitorManager = host.getVisitorManager();
        // The system context caches one session per workspace, so this is the very session it
        // gives every other caller asking for the visitors workspace.
        visitors = host.getSystemContext().getJCRSession(JcrBasedVisitorManager.WORKSPACE);
    }

    @AfterEach
    void tearDown() {
        // Shuts the repository down and deletes its temporary directory; without this, each test
        // would leave a repository running.
        host.close();
    }

    @Test
    void getVisitorCreatesAnUnknownVisitorOnceAndMergesItsConfirmedConsents() throws Exception {
        // The apostrophe is not allowed in a node name, and getValidatedName turns "o'k" into
        // "o-k", which the last two checks rely on.
        visitorManager.getVisitor("o'k");
        visitorManager.confirmConsent(visitorManager.addConsent("o'k", ConfiguredConsent.builder().field("email", ConsentStatus.given).build()));
        // This consent is given but expired yesterday, so the merged status of phone reads
        // expired.
        visitorManager.confirmConsent(visitorManager.addConsent("o'k", ConfiguredConsent.builder().field("phone", ConsentStatus.given).expire(daysFromNow(-1)).build()));
        // This withdrawal is never confirmed, so it must not override the confirmed email consent.
        visitorManager.addConsent("o'k", ConfiguredConsent.builder().field("email", ConsentStatus.withdrawn).build());

        Map<String, ConsentStatus> fields = visitorManager.getVisitor("o'k").getConsent().getFields();

        assertEquals(Map.of("email", ConsentStatus.given, "phone", ConsentStatus.expired), fields);
        // After two getVisitor calls, exactly one child is named o-k, and the raw id survives in
        // its visitorId property.
        assertEquals(1, visitors.getRootNode().getNodes("o-k").getSize());
        assertEquals("o'k", visitors.getNode("/o-k").getProperty("visitorId").getString());
    }

    @Test
    void addConsentStoresItAndConfirmConsentEnablesIt() throws Exception {
        Calendar expire = daysFromNow(30);
        // The consent is stored but not yet enabled; the returned string is the identifier of its
        // node.
        String consentId = visitorManager.addConsent("visitor", ConfiguredConsent.builder()
                .field("username", ConsentStatus.withdrawn).source("https://example.com/form").expire(expire).build());
        Node consent = visitors.getNodeByIdentifier(consentId);

        // Consents sit under a consents child of the visitor node.
        assertEquals("/visitor/consents", consent.getParent().getPath());
        assertEquals("https://example.com/form", consent.getProperty("source").getString());
        assertEquals(expire.getTimeInMillis(), consent.getProperty("expire").getDate().getTimeInMillis());
        // Field statuses are stored by field name as properties of a fields child node, hence the
        // relative property path.
        assertEquals("withdrawn", consent.getProperty("fields/username").getString());
        assertFalse(consent.getProperty("enabled").getBoolean());

        visitorManager.confirmConsent(consentId);

        assertTrue(consent.getProperty("enabled").getBoolean());
        // An identifier with no node behind it makes confirmConsent throw rather than do nothing.
        assertThrows(RepositoryException.class, () -> visitorManager.confirmConsent(UUID.randomUUID().toString()));
    }

    @Test
    void getConsentDefinitionForFieldGivesTheFirstDefinitionListingIt() {
        List<ConsentDefinition> personalFields = host.getModule().getPersonalFields();

        // Index 1 is the account definition, the only one ExampleHost gives the username field.
        assertEquals(personalFields.get(1), visitorManager.getConsentDefinitionForField("username").orElseThrow());
        // A field listed in no definition gives an empty Optional, not an exception.
        assertTrue(visitorManager.getConsentDefinitionForField("unknown").isEmpty());

        ConsentDefinition other = new ConsentDefinition();
        other.setFieldNames(List.of("username"));
        // The new definition goes ahead of account. The manager reaches the module through the
        // supplier ExampleHost gives it, so it sees this list on its next call.
        host.getModule().setPersonalFields(List.of(personalFields.get(0), other, personalFields.get(1)));

        assertEquals(other, visitorManager.getConsentDefinitionForField("username").orElseThrow());
    }

    /**
     * Negative days give a past date. Calendar.add rolls over month and year boundaries, so -1 on
     * the first of a month gives the last day of the month before.
     */
    private static Calendar daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar;
    }
}
