/*
 * A visitor holding its stored consents; each getConsent call merges all enabled ones into a
 * single new Consent.
 */
package info.magnolia.consent.visitor.impl;

import info.magnolia.consent.visitor.Visitor;
import info.magnolia.consent.visitor.consent.Consent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConfiguredVisitor implements Visitor {

    private List<ConfiguredConsent> consents = new ArrayList<>();

    @Override
    public Consent getConsent() {
        ConfiguredConsent.ConfiguredConsentBuilder consentBuilder = ConfiguredConsent.builder();
        // Only confirmed consents count.
        this.consents.stream().filter(ConfiguredConsent::isEnabled).forEach(consent -> {
            // A field is reported as expired when the current time is after the consent's expire
            // date, whatever its stored status. A null expire never expires, because
            // Calendar.after returns false for an argument that is not a Calendar.
            consent.getFields().forEach((key, value) -> consentBuilder.field(key, Calendar.getInstance().after(consent.getExpire()) ? Consent.ConsentStatus.expired : value));
        });
        return consentBuilder.build();
    }

    public void setConsents(List<ConfiguredConsent> consents) {
        this.consents = consents;
    }
}
