/*
 * Operations on visitors' consents and personal records. Consents and deletions take two steps:
 * addConsent and requestVisitorDeletion return an id, and confirmConsent or confirmDeletion later
 * takes that id. updateReferences pushes the current consent to every external record.
 */
package info.magnolia.consent.visitor;

import info.magnolia.consent.visitor.consent.Consent;
import info.magnolia.consent.visitor.consent.ConsentDefinition;
import info.magnolia.consent.visitor.reference.PrivateRecordReference;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface VisitorManager {

    Visitor getVisitor(String visitorId);

    String addConsent(String visitorId, Consent consent);

    void confirmConsent(String consentId);

    Map<String, Consent.ConsentStatus> updateReferences(String visitorId);

    Set<PrivateRecordReference> getReferences(String visitorId);

    String requestVisitorDeletion(String visitorId);

    void confirmDeletion(String deletionId);

    Optional<ConsentDefinition> getConsentDefinitionForField(String fieldName);
}
