package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;
import jakarta.persistence.NoResultException;

import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.entities.ServerSettingEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;

/**
 * Database implementation of the store service: server wide facts and settings.
 */
public class DBStoreService extends AbstractDBService {

    private MTMailLocal mailBean;

    public DBStoreService(SessionContext ctx) {
        super(ctx);
    }

    public void setMailBean(MTMailLocal mailBean) {
        this.mailBean = mailBean;
    }

    /**
     * @return The id this server got at registration, null if it has none yet
     */
    public String getServerID() {
        try {
            return em.createNamedQuery("StoreService.getSettingsValue", ServerSettingEntity.class)
                    .setParameter("key", "auth.server-id")
                    .getSingleResult()
                    .getValue();
        } catch (NoResultException ex) {
            return null;
        }
    }

    /**
     * @return The server version, as major, minor, update, beta and rc
     */
    public ValueMap getVersion() {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "ServerVersion");
        vm.putInteger(StoreService.Key.VERSION_MAJOR, StoreService.SERVER_VERSION.getMajor());
        vm.putInteger(StoreService.Key.VERSION_MINOR, StoreService.SERVER_VERSION.getMinor());
        vm.putInteger(StoreService.Key.VERSION_UPDATE, StoreService.SERVER_VERSION.getUpdate());
        vm.putInteger(StoreService.Key.VERSION_BETA, StoreService.SERVER_VERSION.getBeta());
        vm.putInteger(StoreService.Key.VERSION_RC, StoreService.SERVER_VERSION.getRc());
        return vm;
    }

    /**
     * @return The highest version in the version table
     */
    public int getDatabaseVersion() {
        Object max = em.createNativeQuery("SELECT MAX(database_version) FROM version").getSingleResult();
        return max == null ? 0 : ((Number) max).intValue();
    }

    public boolean isMailEnabled() {
        return mailBean != null && mailBean.isMailEnabled();
    }

    public boolean isUserDisabled(String userName) {
        UserEntity user = em.find(UserEntity.class, userName);
        return user != null && user.isDisabled();
    }

    public boolean isUserAdmin(String userName) {
        UserEntity user = em.find(UserEntity.class, userName);
        return user != null && user.isAdministrator();
    }

    /**
     * @return The server privilege bits of the user, 0 for an unknown user
     */
    public long getServerPrivileges(String userName) {
        UserEntity user = em.find(UserEntity.class, userName);
        return user == null ? 0L : user.getPrivilege();
    }
}
