/*
 * Example host: a stand-in for the CMS that loads the module. It starts an in-memory repository
 * with the workspaces "visitors" and "website", creates the host's components and the module's
 * classes, and connects them as the host's configuration would.
 */
package example;

import info.magnolia.cms.core.version.VersionManager;
import info.magnolia.commands.CommandsManager;
import info.magnolia.consent.visitor.VisitorManagerModule;
import info.magnolia.consent.visitor.consent.ConsentDefinition;
import info.magnolia.consent.visitor.impl.JcrBasedVisitorManager;
import info.magnolia.consent.visitor.jcr.JcrVisitorReferencesSearcher;
import info.magnolia.context.SystemContext;
import info.magnolia.i18nsystem.I18nizer;
import info.magnolia.jcr.node2bean.Node2BeanProcessor;
import info.magnolia.jcr.util.NodeNameHelper;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;

import javax.jcr.Credentials;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

import lombok.Getter;

@Getter
public class ExampleHost implements AutoCloseable {
    public static final String WEBSITE = "website";
    public static final Credentials CREDENTIALS = new SimpleCredentials("admin", "admin".toCharArray());

    private final File home;
    private final RepositoryImpl repository;
    private final SystemContext systemContext;
    private final CommandsManager commandsManager = new CommandsManager();
    private final VisitorManagerModule module = new VisitorManagerModule(new I18nizer(ResourceBundle.getBundle("example-messages")));
    private final JcrBasedVisitorManager visitorManager;
    private final JcrVisitorReferencesSearcher searcher;

    public ExampleHost() throws Exception {
        // The repository lives in a temporary directory that close deletes, so every run starts
        // from empty workspaces, unlike the host's persistent repository.
        home = Files.createTempDirectory("repository").toFile();
        try (InputStream config = getClass().getResourceAsStream("/repository.xml")) {
            repository = RepositoryImpl.create(RepositoryConfig.create(config, home.getPath()));
        }
        Session session = repository.login(CREDENTIALS);
        for (String workspace : List.of(JcrBasedVisitorManager.WORKSPACE, WEBSITE)) {
            session.getWorkspace().createWorkspace(workspace);
        }
        for (String nodeTypes : List.of("/mgnl-nodetypes.cnd", "/visitor-nodetypes.cnd")) {
            CndImporter.registerNodeTypes(new InputStreamReader(getClass().getResourceAsStream(nodeTypes)), session);
        }
        session.logout();
        systemContext = new SystemContext(repository, CREDENTIALS);
        commandsManager.register("visitor-manager", "export", "info.magnolia.consent.visitor.jcr.JcrPrivateRecordReference$ExportCommand");

        visitorManager = new JcrBasedVisitorManager(new Node2BeanProcessor(), () -> systemContext, () -> module, new NodeNameHelper());
        searcher = new JcrVisitorReferencesSearcher(() -> systemContext, visitorManager, commandsManager, new VersionManager());
        searcher.setName(WEBSITE);
        searcher.setWorkspaces(List.of(WEBSITE));
        searcher.setRootPath("/");
        module.setVisitorReferencesSearchers(List.of(searcher));
        module.setPersonalFields(List.of(personalField("contact", true, "email", "phone"), personalField("account", false, "username")));
        module.init();
    }

    private static ConsentDefinition personalField(String name, boolean deletable, String... fieldNames) {
        ConsentDefinition definition = new ConsentDefinition();
        definition.setName(name);
        definition.setDeletable(deletable);
        definition.setFieldNames(List.of(fieldNames));
        return definition;
    }

    @Override
    public void close() {
        repository.shutdown();
        FileUtils.deleteQuietly(home);
    }

    public static void main(String[] args) throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            for (ConsentDefinition field : host.getModule().getPersonalFields()) {
                System.out.printf("%s %s (deletable: %s): %s - %s%n", field.getName(), field.getFieldNames(), field.isDeletable(), field.getLabel(), field.getDescription());
            }
        }
    }
}
