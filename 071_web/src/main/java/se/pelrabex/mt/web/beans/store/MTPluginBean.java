/*
 * Reads installed plugin records for the current caller. getActiveClientPlugins narrows
 * getInstalledPlugins to plugins that are client-compatible, within the API version range, and
 * active for both the repository and the calling user. It then keeps one version per plugin id.
 * getInstalledPluginData returns a plugin's stored bytes by primary key.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.Resource;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.web.beans.entities.InstalledPluginEntity;
import se.pelrabex.mt.web.beans.pojos.PluginApiVersion;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class MTPluginBean {

    @PersistenceContext(unitName = "modeling-tool-PU")
    private EntityManager em;

    /**
     * Supplies the caller principal whose name the per-user filter checks.
     */
    @Resource
    private SessionContext ctx;

    public List<InstalledPluginEntity> getInstalledPlugins() {
        return em.createNamedQuery("plugins.installed-plugins", InstalledPluginEntity.class).getResultList();
    }

    public List<InstalledPluginEntity> getActiveClientPlugins(PluginApiVersion apiVersion, Long repoId) {
        final List<InstalledPluginEntity> active = getInstalledPlugins().stream()
            .filter(InstalledPluginEntity::isClientCompatible)
            .filter(p -> apiVersion.isCompatible(p.getMinApiVersion(), p.getMaxApiVersionExclusive()))
            .filter(p -> p.isActiveForRepo(repoId))
            .filter(p -> p.isActiveForUser(ctx.getCallerPrincipal().getName()))
            .toList();

        // Groups the remaining entries by plugin id so that each id ends up with a single entry.
        // The result order follows HashMap iteration and is not fixed.
        Map<String, List<InstalledPluginEntity>> map = new HashMap<>();
        active.forEach(p -> map.computeIfAbsent(p.getPluginId(), key -> new ArrayList<>()).add(p));

        List<InstalledPluginEntity> result = new ArrayList<>();
        for (Map.Entry<String, List<InstalledPluginEntity>> entry : map.entrySet()) {
            List<InstalledPluginEntity> versions = entry.getValue();
            if (versions.size() == 1) {
                result.add(versions.get(0));
            } else {
                // Several versions of the same plugin: keep only the highest one
                versions.stream()
                    .max(Comparator.comparing(InstalledPluginEntity::getVersion))
                    .ifPresent(result::add);
            }
        }
        return result;
    }

    /**
     * Returns null when no plugin has this id.
     */
    public byte[] getInstalledPluginData(long id) {
        InstalledPluginEntity plugin = em.find(InstalledPluginEntity.class, id);
        return plugin == null ? null : plugin.getData();
    }
}
