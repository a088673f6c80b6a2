/*
 * Stand-in for the host CMS's export command: writes a node as XML (JCR system view) to the
 * output stream through the context's session.
 */
package info.magnolia.importexport.command;

import info.magnolia.context.Context;
import info.magnolia.jcr.decoration.ContentDecorator;

import java.io.OutputStream;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import lombok.Getter;
import lombok.Setter;

public class JcrExportCommand {
    @Setter
    private OutputStream outputStream;
    @Getter
    @Setter
    private String repository;
    @Setter
    private Map<String, ContentDecorator> filters;
    @Getter
    private String format = "xml";

    /**
     * The node to export; the repository's root node unless a subclass says otherwise.
     */
    protected Node getJCRNode(Context ctx) throws RepositoryException {
        return ctx.getJCRSession(repository).getRootNode();
    }

    public boolean execute(Context ctx) throws Exception {
        ctx.getJCRSession(repository).exportSystemView(getJCRNode(ctx).getPath(), outputStream, false, false);
        return true;
    }
}
