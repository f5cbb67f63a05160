/*
 * A loaded script with its metadata; it takes a shared environment, runs with a callback returning
 * its output as a reader, and can be stopped or killed.
 */
package se.pelrabex.mt.actions;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

public interface ScriptFile
{
    public String getName();
    public String getAuthor();
    public String getVersion();
    public String getDescription();

    public void setEnvironment( Map<String, Object> env );
    public Reader execute( ScriptCallback callback ) throws IOException;
    public void killExecution();
    public void stopExecution();
}
