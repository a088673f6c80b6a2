/*
 * A plain consent bean, filled either through setters or through the Lombok builder, whose
 * field(key, status) adds one field per call.
 */
package info.magnolia.consent.visitor.impl;

import info.magnolia.consent.visitor.consent.Consent;

import java.util.Calendar;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.Singular;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder
@Getter
@EqualsAndHashCode
@ToString
public class ConfiguredConsent implements Consent {
    /**
     * Names of the consent-node properties that JcrBasedVisitorManager.addConsent writes and
     * confirmConsent later changes.
     */
    public static final String PROPERTY_SOURCE = "source";
    public static final String PROPERTY_EXPIRE = "expire";
    public static final String PROPERTY_ENABLED = "enabled";
    public static final String PROPERTY_CONSENT_ID = "consentId";

    /**
     * Null on an instance made by the no-args constructor until setFields is called.
     */
    @Setter
    @Singular
    private Map<String, ConsentStatus> fields;

    @Setter
    private String source;

    @Setter
    private Calendar expire;

    @Setter
    private boolean enabled;
}
