package se.pelrabex.mt.server;

/**
 * Where the content of a stored document lives: in the repository itself (MANAGED) or behind a
 * link (URL).
 */
public enum DocumentSource {
    MANAGED, URL
}
