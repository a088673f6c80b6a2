/*
 * Holds module configuration in two lists. One holds the reference searchers that
 * JcrBasedVisitorManager asks for a visitor's external records. The other holds the consent
 * definitions that map form fields to consents. init replaces the definitions with i18n-decorated
 * copies, so their labels and descriptions resolve to translated text. It must run after
 * setPersonalFields, because a later setter call puts undecorated definitions back.
 */
package info.magnolia.consent.visitor;

import info.magnolia.consent.visitor.consent.ConsentDefinition;
import info.magnolia.consent.visitor.reference.VisitorReferencesSearcher;
import info.magnolia.i18nsystem.I18nizer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class VisitorManagerModule {
    /**
     * Empty by default, so getReferences finds no records until searchers are configured.
     */
    private List<VisitorReferencesSearcher> visitorReferencesSearchers = new ArrayList<>();
    private List<ConsentDefinition> personalFields = new ArrayList<>();

    private final I18nizer i18nizer;

    @Inject
    public VisitorManagerModule(I18nizer i18nizer) {
        this.i18nizer = i18nizer;
    }

    public void init() {
        this.personalFields = this.personalFields.stream().map(i18nizer::decorate).collect(Collectors.toList());
    }

    public void setVisitorReferencesSearchers(List<VisitorReferencesSearcher> visitorReferencesSearchers) {
        this.visitorReferencesSearchers = visitorReferencesSearchers;
    }

    public List<VisitorReferencesSearcher> getVisitorReferencesSearchers() {
        return this.visitorReferencesSearchers;
    }

    public void setPersonalFields(List<ConsentDefinition> personalFields) {
        this.personalFields = personalFields;
    }

    public List<ConsentDefinition> getPersonalFields() {
        return this.personalFields;
    }

}
