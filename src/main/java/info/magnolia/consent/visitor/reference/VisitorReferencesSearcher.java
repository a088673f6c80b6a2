package info.magnolia.consent.visitor.reference;

import java.util.Set;

/**
 * Used to search across the JCR workspaces for occurrences of the supplied visitorId and creates references to them.
 */
public interface VisitorReferencesSearcher {
    /**
     * Searches across all defined workspaces for occurrences of the visitorId and creates PrivateRecordReferences to them
     */
    Set<PrivateRecordReference> getReferences(String visitorId);

    /**
     * Name of this searcher; the JCR implementation returns whatever was set, possibly null.
     */
    String getName();
}
