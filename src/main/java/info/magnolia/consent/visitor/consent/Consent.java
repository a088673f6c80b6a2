/*
 * A visitor's consent: the status of each field, its source, its expiry date and whether it is
 * confirmed.
 */
package info.magnolia.consent.visitor.consent;

import java.util.Calendar;
import java.util.Map;

public interface Consent {

    Map<String, ConsentStatus> getFields();

    String getSource();

    Calendar getExpire();

    boolean isEnabled();

    enum ConsentStatus {
        given,
        expired,
        withdrawn,
        indelible
    }
}
