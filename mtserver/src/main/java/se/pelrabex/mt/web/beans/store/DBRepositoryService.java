package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

/**
 * Database implementation of the repository service.
 */
public class DBRepositoryService extends AbstractDBService {

    private CopyRepositoryBean copyBean;

    public DBRepositoryService(SessionContext ctx) {
        super(ctx);
    }

    public void setCopyBean(CopyRepositoryBean copyBean) {
        this.copyBean = copyBean;
    }
}
