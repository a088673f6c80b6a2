/*
 * A configured consent: a name, the form field names it covers, and whether its data may be
 * deleted, with translatable label and description.
 */
package info.magnolia.consent.visitor.consent;

import info.magnolia.i18nsystem.I18nText;
import info.magnolia.i18nsystem.I18nable;

import java.util.ArrayList;
import java.util.List;

@I18nable(keyGenerator = ConsentDefinitionKeyGenerator.class)
public class ConsentDefinition {
    private String name;
    /**
     * Empty by default, so the contains check in getConsentDefinitionForField works when no field
     * names are configured.
     */
    private List<String> fieldNames = new ArrayList<>();
    private boolean deletable = true;

    /**
     * Returns null on the plain bean; i18nizer-decorated copies return the text found under the
     * key built by ConsentDefinitionKeyGenerator.
     */
    @I18nText
    public String getLabel() {
        return null;
    }

    @I18nText
    public String getDescription() {
        return null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getFieldNames() {
        return this.fieldNames;
    }

    public boolean isDeletable() {
        return this.deletable;
    }
}
