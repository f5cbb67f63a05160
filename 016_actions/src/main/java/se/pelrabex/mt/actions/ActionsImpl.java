/*
 * Finds, loads and runs action scripts. Scripts come from a local directory and from a remote
 * index page. Each candidate URI goes to the first registered factory whose file ending matches
 * its path. Every loaded script gets the same shared environment map, which setStore and setBinder
 * fill or empty, so later changes are visible to scripts already loaded. show opens the dialog
 * over the shell's frame when a shell has been set, and execute runs one file without a dialog,
 * echoing its output to standard output.
 */
package se.pelrabex.mt.actions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;
import javax.swing.JFrame;

import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.actions.gui.ActionsDialog;
import se.pelrabex.mt.actions.impl.js.JSActionFactoryImpl;
import se.pelrabex.mt.tools.file.FileUtil;

public class ActionsImpl implements Actions
{
    /**
     * Holds the host shell and stays empty until setShell is called; show reads it to pick the
     * dialog's parent.
     */
    private final AtomicReference<Shell> shell = new AtomicReference();
    /**
     * Local scripts live in an actions subdirectory under the path held in a system property;
     * importScriptFile copies into it and loadLocalFiles lists it.
     */
    private File localActionsDir = new File( System.getProperty( "2c8.appdata.settings" ) + "/actions" );
    private String remoteAddr = "https://scripts.vendor.example/actions/";

    /**
     * Shared with every loaded script through setEnvironment. A ConcurrentHashMap rejects null
     * values, so the setters remove the key instead of storing null.
     */
    private final Map<String, Object> env = new ConcurrentHashMap();
    /**
     * load tries these in insertion order, so an earlier factory wins when two claim the same
     * ending.
     */
    private final List<ActionFactory> factories = new ArrayList();
    private final URL remoteURL;

    /**
     * Runs standalone; no shell is set, so the dialog has no parent frame.
     */
    public static void main( String[] args ) throws Exception
    {
        ActionsImpl engine = new ActionsImpl();
        engine.show();
    }

    public ActionsImpl()
    {
        factories.add( new JSActionFactoryImpl() );

        // The address is a fixed field value, so a malformed URL is rethrown unchecked; remoteURL
        // is final and must be assigned here.
        try
        {
            remoteURL = new URL( remoteAddr );
        }
        catch ( MalformedURLException ex )
        {
            throw new RuntimeException( ex );
        }
    }

    public void show()
    {
        // A null parent makes setLocationRelativeTo centre the dialog on the screen.
        JFrame parent = ( shell.get() == null ) ? null : shell.get().getShellFrame();

        ActionsDialog dialog = new ActionsDialog( parent, true, this );
        dialog.setLocationRelativeTo( parent );
        // The dialog is modal, so this call blocks until the user closes it.
        dialog.setVisible( true );
    }

    public void execute( File file )
    {
        try
        {
            // load returns null instead of throwing when no factory claims the file or loading
            // fails, which the else branch reports.
            ScriptFile sf = load( file.toURI() );
            if ( sf != null )
            {
                // Only error reports are acted on; started, progress and completed are ignored in
                // this run without a dialog.
                Reader r = sf.execute( new ScriptCallback()
                {
                    @Override
                    public void started( String name, String author, String version, String description )
                    {
                    }

                    @Override
                    public void progress( int percent )
                    {
                    }

                    @Override
                    public void completed()
                    {
                    }

                    @Override
                    public void error( String filename, int line, int column, String message, ScriptException ex )
                    {
                        Logger.getLogger( ActionsImpl.class.getName() ).log( Level.SEVERE, message );
                    }
                } );

                BufferedReader reader = new BufferedReader( r );
                try
                {
                    String line;
                    // Drains the script output line by line until end of stream; the finally block
                    // closes the reader even if reading fails.
                    while ( ( line = reader.readLine() ) != null )
                    {
                        System.out.println( line );
                    }
                }
                finally
                {
                    reader.close();
                }
            }
            else
            {
                Logger.getLogger( ActionsImpl.class.getName() ).log(
                    Level.SEVERE, "Could not load script file: " + file );
            }
        }
        catch ( Throwable th )
        {
            // Any failure, including runtime errors from the script, is logged and not passed to
            // the caller.
            Logger.getLogger( ActionsImpl.class.getName() ).log( Level.SEVERE, null, th );
        }
    }

    public void importScriptFile( File source )
    {
        try
        {
            // The copy keeps the source's file name, so the next loadLocalFiles picks it up; a
            // copy failure is only logged.
            FileUtil.copy( source, new File( localActionsDir, source.getName() ) );
        }
        catch ( IOException ex )
        {
            Logger.getLogger( ActionsImpl.class.getName() ).log( Level.SEVERE, null, ex );
        }
    }

    public List<ScriptFile> loadFiles()
    {
        List<ScriptFile> files = new ArrayList();
        // Local scripts are added before remote ones; Collections.sort is stable, so two scripts
        // with the same name keep that order.
        files.addAll( loadLocalFiles() );
        files.addAll( loadRemoteFiles() );

        Collections.sort( files, new Comparator<ScriptFile>()
        {
            public int compare( ScriptFile o1, ScriptFile o2 )
            {
                return o1.getName().compareTo( o2.getName() );
            }
        } );

        return files;
    }

    private List<ScriptFile> loadLocalFiles()
    {
        // A missing directory, or a plain file in its place, yields an empty list.
        if ( !localActionsDir.exists() || !localActionsDir.isDirectory() )
        {
            return Collections.emptyList();
        }

        List<ScriptFile> result = new ArrayList();
        // Every entry is tried; files whose ending no factory claims come back as null and are
        // skipped.
        for ( File file : localActionsDir.listFiles() )
        {
            try
            {
                ScriptFile script = load( file.toURI() );
                if ( script != null )
                {
                    result.add( script );
                }
            }
            catch ( IOException ex )
            {
                Logger.getLogger( ActionsImpl.class.getName() ).log( Level.SEVERE,
                                                                     "failed to load local actions", ex );
            }
        }

        return result;
    }

    private List<ScriptFile> loadRemoteFiles()
    {
        List<ScriptFile> result = new ArrayList();

        try
        {
            // The non-greedy group captures each double-quoted href value, e.g. href="tool.js"
            // yields tool.js.
            Pattern p = Pattern.compile( "href=\"(.*?)\"" );
            // The whole index page is read before matching, and load never throws, so an
            // IOException can only come from this fetch; the returned list is then empty.
            Matcher m = p.matcher( read( remoteURL.openStream() ) );

            while ( m.find() )
            {
                String href = m.group( 1 );
                try
                {
                    // Each href is appended to the base address as plain text, not resolved as a
                    // relative link; links whose path matches no factory ending return null and
                    // are dropped.
                    ScriptFile script = load( new URI( remoteURL.toExternalForm() + "/" + href ) );
                    if ( script != null )
                    {
                        result.add( script );
                    }
                }
                catch ( URISyntaxException ex )
                {
                    Logger.getLogger( this.getClass().getName() ).log( Level.SEVERE, null, ex );
                }
            }
        }
        catch ( IOException ex )
        {
            Logger.getLogger( this.getClass().getName() ).log(
                Level.SEVERE, "failed to download actions from server" );
        }

        return result;
    }

    /**
     * Compares the end of the URI path with each factory's endings, ignoring case, e.g. a listed
     * ending .js accepts Tool.JS; the first match loads the file and hands it the shared env map.
     */
    private ScriptFile load( URI uri ) throws IOException
    {
        try
        {
            String path = uri.getPath();
            for ( ActionFactory factory : factories )
            {
                for ( String ending : factory.getFileEndings() )
                {
                    if ( path.toLowerCase().endsWith( ending.toLowerCase() ) )
                    {
                        ScriptFile file = factory.load( uri );
                        file.setEnvironment( env );
                        return file;
                    }
                }
            }
            // No factory claimed the path.
            return null;
        }
        catch ( Throwable th )
        {
            // Any failure, including a null path from an opaque URI, is logged and turned into
            // null, so callers never see the declared IOException.
            Logger.getLogger( this.getClass().getName() ).log(
                Level.SEVERE, "Failed to load script file " + uri, th );
            return null;
        }
    }

    /**
     * Decodes the stream as UTF-8 and rejoins lines with the platform separator, which also
     * follows the last line; e.g. lines a and b become a, separator, b, separator. Closing is
     * always attempted, and an error while closing is ignored.
     */
    public static String read( InputStream input ) throws IOException
    {
        final String nl = System.getProperty( "line.separator" );
        StringBuilder builder = new StringBuilder();
        try
        {
            BufferedReader reader = new BufferedReader( new InputStreamReader( input, "UTF-8" ) );
            String line;
            while ( ( line = reader.readLine() ) != null )
            {
                builder.append( line );
                builder.append( nl );
            }
        }
        finally
        {
            try
            {
                input.close();
            }
            catch ( Exception exc )
            {
            }
        }
        return builder.toString();
    }

    /**
     * Publishes the store to scripts under the key MTStore; null removes the key, since the map
     * cannot hold null.
     */
    protected void setStore( MTStore store )
    {
        if ( store != null )
        {
            env.put( "MTStore", store );
        }
        else
        {
            env.remove( "MTStore" );
        }
    }

    /**
     * Publishes the binder to scripts under the key Binder; null removes the key, since the map
     * cannot hold null.
     */
    protected void setBinder( Binder binder )
    {
        if ( binder != null )
        {
            env.put( "Binder", binder );
        }
        else
        {
            env.remove( "Binder" );
        }
    }

    /**
     * Takes effect for dialogs opened after this call.
     */
    protected void setShell( Shell shell )
    {
        this.shell.set( shell );
    }
}
