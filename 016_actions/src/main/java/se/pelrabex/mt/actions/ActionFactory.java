/*
 * Contract for a loader that turns a URI into a runnable script, chosen by file ending.
 */
package se.pelrabex.mt.actions;

import java.io.IOException;
import java.net.URI;
import java.util.List;

public interface ActionFactory
{
    public ScriptFile load( URI uri ) throws IOException;
    public List<String> getFileEndings();
    public String getDescription();
}
