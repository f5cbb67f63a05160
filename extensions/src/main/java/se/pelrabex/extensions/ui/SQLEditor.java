package se.pelrabex.extensions.ui;

import javax.swing.JFrame;

import se.pelrabex.extensions.datasources.LocalDataSource;

/**
 * Plug-in service that opens an SQL editor on a local data source.
 */
public interface SQLEditor {

    void show(JFrame parent, boolean modal, LocalDataSource dataSource);
}
