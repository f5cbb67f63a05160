/*
 * Minifies JavaScript with the Closure Compiler: the externs and the code are wrapped as named
 * source files, compiled with new options, and the compiled source is returned.
 */
package se.pelrabex.mt.renderer.vector.javascript;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.Compiler;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSSourceFile;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MinifyJS {
    public String minify(String extern, String code, boolean useAdvancedOptimizations) {
        // Sets the compiler's logger to SEVERE so that its warnings are not logged.
        Logger.getLogger("com.google.javascript.jscomp").setLevel(Level.SEVERE);

        Compiler compiler = new com.google.javascript.jscomp.Compiler();
        CompilerOptions options = new CompilerOptions();

        // Without the flag, the new CompilerOptions are used as built.
        if (useAdvancedOptimizations) {
            CompilationLevel.ADVANCED_OPTIMIZATIONS.setOptionsForCompilationLevel(options);
        }

        JSSourceFile externSourceFile = JSSourceFile.fromCode("externs.js", extern);
        JSSourceFile inputSourceFile = JSSourceFile.fromCode("input.js", code);

        compiler.compile(externSourceFile, inputSourceFile, options);

        return compiler.toSource();
    }
}
