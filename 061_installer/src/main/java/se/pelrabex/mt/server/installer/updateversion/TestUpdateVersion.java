/*
 * Runs the version updater by loading VersionUpdaterRunner through reflection and invoking its
 * static no-argument compileAndRunUpdateVersion method, so this class loads even when that
 * provided-scope library is absent. If the class is missing it prints guidance and exits with
 * status 1. Any other reflection failure propagates out of main.
 */
package se.pelrabex.mt.server.installer.updateversion;

import java.lang.reflect.Method;

public class TestUpdateVersion {
    public static void main(String[] args) throws Exception {
        try {
            Class runnerCls = Class.forName("se.pelrabex.versionbumper.api.VersionUpdaterRunner");
            Method method = runnerCls.getMethod("compileAndRunUpdateVersion");
            method.invoke(null);
        } catch (ClassNotFoundException ex) {
            System.err.println("java.lang.ClassNotFoundException: " + ex.getMessage());
            System.err.println();
            System.err.println("Dependency version-bumper-maven-plugin has scope 'provided'. To run this class you");
            System.err.println("have to add it to the classpath. In IntelliJ you can edit the configuration and add");
            System.err.println("'Add dependencies with \"provided\" scope to classpath'.");
            System.exit(1);
        }
    }
}
