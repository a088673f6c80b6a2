/*
 * Builds i18n keys for ConsentDefinition text as privacy.consent.<name>.<member>, so the name
 * newsletter and getLabel give privacy.consent.newsletter.label.
 */
package info.magnolia.consent.visitor.consent;

import info.magnolia.i18nsystem.AbstractI18nKeyGenerator;

import java.lang.reflect.AnnotatedElement;
import java.util.List;

public class ConsentDefinitionKeyGenerator extends AbstractI18nKeyGenerator<ConsentDefinition> {

    @Override
    protected void keysFor(List<String> keys, ConsentDefinition consentDefinition, AnnotatedElement annotatedElement) {
        addKey(keys, false, "privacy", "consent", consentDefinition.getName(), fieldOrGetterName(annotatedElement));
    }

}
