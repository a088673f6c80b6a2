/*
 * A visitor, known by the consent state that getConsent returns.
 */
package info.magnolia.consent.visitor;

import info.magnolia.consent.visitor.consent.Consent;

public interface Visitor {
    String PROPERTY_VISITOR_ID = "visitorId";

    Consent getConsent();
}
