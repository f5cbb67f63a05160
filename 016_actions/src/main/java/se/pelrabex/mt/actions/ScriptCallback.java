/*
 * Receives lifecycle reports from a running script: start with metadata, percent progress,
 * completion, and errors with source position.
 */
package se.pelrabex.mt.actions;

import javax.script.ScriptException;

public interface ScriptCallback
{
    public void started( String name, String author, String version, String description );
    public void progress( int percent );
    public void completed();
    public void error( String filename, int line, int column, String message, ScriptException ex );
}
