/*
 * Adapts JavaScript actions to ActionFactory: it gives their description, lists the file endings
 * .jsaction, .js and .txt, and turns each URI into a JSFileImpl, which reads and checks the file
 * header at once.
 */
package se.pelrabex.mt.actions.impl.js;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import se.pelrabex.mt.actions.ActionFactory;
import se.pelrabex.mt.actions.ScriptFile;

public class JSActionFactoryImpl implements ActionFactory {

    @Override
    public String getDescription() {
        return "Javascript action";
    }

    @Override
    public List<String> getFileEndings() {
        return Arrays.asList(new String[]{".jsaction", ".js", ".txt"});
    }

    @Override
    public ScriptFile load(URI uri) throws IOException {
        return new JSFileImpl(uri);
    }
}
