/*
 * Builds a full ExampleHost and checks one personal-field definition after the host's setup. Its
 * label and description must be filled in, while its name, field list and deletable flag stay as
 * ExampleHost configured them.
 */
package info.magnolia.consent.visitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import info.magnolia.consent.visitor.consent.ConsentDefinition;

import java.util.List;

import org.junit.jupiter.api.Test;

import example.ExampleHost;

class VisitorManagerModuleTest {

    @Test
    void initResolvesLabelsAndKeepsTheDefinitions() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            ConsentDefinition account = host.getModule().getPersonalFields().get(1);

            assertEquals("Account", account.getLabel());
            assertEquals("User name, kept while the account exists.", account.getDescription());
            assertEquals("account", account.getName());
            assertEquals(List.of("username"), account.getFieldNames());
            assertFalse(account.isDeletable());
        }
    }
}
