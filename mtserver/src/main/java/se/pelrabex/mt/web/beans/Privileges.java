package se.pelrabex.mt.web.beans;

/**
 * A user's privilege bits under the name MTServer-WEB uses; they are the bits of mt-backend's
 * Privileges, on the same database column.
 */
public class Privileges extends se.pelrabex.mt.backend.ejb.Privileges {

    public Privileges() {
    }

    public Privileges(long priv) {
        super(priv);
    }

    public Privileges(Long... privs) {
        super(privs);
    }

    public Privileges(final se.pelrabex.mt.backend.ejb.Privileges p) {
        super(p);
    }
}
