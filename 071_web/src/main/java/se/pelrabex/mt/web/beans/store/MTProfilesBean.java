/*
 * Stores FTP publishing profiles for a repository as plugin data records that hold generated XML.
 * Each profile is a record with key ftp-server, linked through a relation named servers to the
 * repository's single ftp-settings record, which createFtpProfile creates on first use. Reads wrap
 * the records in FtpProfile, while create and update serialise a profile through createContent,
 * which escapes every value with escapeXml. Updates and deletes act on managed entities, so their
 * effects are stored when the container transaction commits.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.Resource;
import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import se.pelrabex.mt.web.beans.entities.PluginDataEntity;
import se.pelrabex.mt.web.beans.entities.PluginRelationEntity;
import se.pelrabex.mt.web.beans.pojos.FtpProfile;

@Stateless
@RolesAllowed({"USER", "ADMIN"})
@DeclareRoles({"USER", "ADMIN"})
public class MTProfilesBean implements MTProfilesLocal {
        
    @Resource
    private SessionContext ctx;
    
    @PersistenceContext(unitName = "modeling-tool-PU")
    private EntityManager em;
    
    @Override
    public long createFtpProfile(long repoId, FtpProfile profile) {
        // Only the first ftp-settings record of the repository is used. When none exists, one is
        // created with fixed XML before the profile is added.
        final List<PluginDataEntity> settingsList = em.createQuery(
                "select p from PluginDataEntity p where p.repositoryID = :repo and p.key = :key")
                .setParameter("repo", repoId)
                .setParameter("key", "ftp-settings")
                .getResultList();
        PluginDataEntity settings = settingsList.isEmpty() ? null : settingsList.get(0);
        if (settings == null) {
            String content = "<?xml version=\"1.0\" ?><entity><annotated><field-value name=\"uuid\" "
                    + "value=\"22ae0cb4-c77e-4c21-8596-14ceeb2f5792\"></field-value></annotated>"
                    + "<custom></custom></entity>";
            settings = new PluginDataEntity("dbab3126-d0f2-4671-89fe-7040f2fba705", "ftp-settings", null,
                    content, null, null, null, repoId, null, true);
            em.persist(settings);
        }
        // The server record is persisted before the relation, which is built from the ids of both
        // records.
        PluginDataEntity data = new PluginDataEntity("dbab3126-d0f2-4671-89fe-7040f2fba705", "ftp-server",
                null, createContent(profile), null, null, null, repoId, null, true);
        em.persist(data);
        em.persist(new PluginRelationEntity(settings.getId(), data.getId(), "servers", true));
        // Returns the new record's id, which the get, update and delete methods take.
        return data.getId();
    }

    @Override
    public List<FtpProfile> getProfiles(long repositoryId) {
        final List<FtpProfile> profiles = new ArrayList<>();
        em.createQuery("select p from PluginDataEntity p where p.repositoryID = :repo and p.key = :key")
                .setParameter("repo", repositoryId)
                .setParameter("key", "ftp-server")
                .getResultList().forEach(data -> profiles.add(new FtpProfile((PluginDataEntity) data)));
        return profiles;
    }

    @Override
    public FtpProfile getProfile(long repoId, long id) {
        PluginDataEntity data = em.find(PluginDataEntity.class, id);
        // Returns null both for an unknown id and for a record that belongs to another repository.
        return (data == null || data.getRepositoryID() != repoId) ? null : new FtpProfile(data);
    }

    @Override
    public void updateProfile(long id, FtpProfile updatedProfile) {
        PluginDataEntity data = em.find(PluginDataEntity.class, id);
        if (data != null) {
            final FtpProfile profile = new FtpProfile(data);
            profile.update(updatedProfile);
            data.setTextContent(createContent(profile));
        }
    }

    @Override
    public void deleteProfile(long id) {
        // An unknown id is ignored.
        PluginDataEntity data = em.find(PluginDataEntity.class, id);
        if (data != null) {
            em.remove(data);
        }
    }
    
    // Every call writes a fresh random uuid field, so updating a profile also changes its uuid.
    // Null compress flags become false, and a null description, zip file name or web URL becomes
    // an empty string.
    private String createContent(FtpProfile profile) {
        return "<?xml version=\"1.0\" ?><entity><annotated>"
                + "<field-value name=\"uuid\" value=\"" + UUID.randomUUID().toString() + "\"></field-value>"
                + "<field-value name=\"hostName\" value=\"" + escapeXml(profile.getHost()) + "\"></field-value>"
                + "<field-value name=\"server\" value=\"\"></field-value>"
                + "<field-value name=\"title\" value=\"" + escapeXml(profile.getName()) + "\"></field-value>"
                + "<field-value name=\"path\" value=\"" + escapeXml(profile.getPath()) + "\"></field-value>"
                + "<field-value name=\"protocol\" value=\"" + escapeXml(profile.getProtocol()) + "\"></field-value>"
                + "<field-value name=\"hostName\" value=\"" + escapeXml(profile.getHost()) + "\"></field-value>"
                + "<field-value name=\"port\" value=\"" + escapeXml(profile.getPort()) + "\"></field-value>"
                + "<field-value name=\"logonType\" value=\"" + escapeXml(profile.getLogonType()) + "\"></field-value>"
                + "<field-value name=\"username\" value=\"" + escapeXml(profile.getUser()) + "\"></field-value>"
                + "<field-value name=\"password\" value=\"" + escapeXml(profile.getPassword()) + "\"></field-value>"
                + "<field-value name=\"zipped\" value=\""
                    + escapeXml(Optional.ofNullable(profile.isCompressFiles()).orElse(false)) + "\"></field-value>"
                + "<field-value name=\"description\" value=\""
                    + escapeXml(Optional.ofNullable(profile.getDescription()).orElse("")) + "\"></field-value>"
                + "<field-value name=\"zipOnly\" value=\""
                    + escapeXml(Optional.ofNullable(profile.isOnlyCompressedFiles()).orElse(false)) + "\"></field-value>"
                + "<field-value name=\"zipFileName\" value=\""
                    + escapeXml(Optional.ofNullable(profile.getZipFilename()).orElse("")) + "\"></field-value>"
                + "<field-value name=\"publishLocation\" value=\""
                    + escapeXml(Optional.ofNullable(profile.getWebUrl()).orElse("")) + "\"></field-value>"
                + "</annotated><custom></custom></entity>";
    }

    // Null becomes an empty string and other objects use String.valueOf, so Boolean.TRUE gives
    // true. The five XML special characters become entities, so a<b"c gives a&lt;b&quot;c.
    private static String escapeXml(Object value) {
        final String s = value == null ? "" : String.valueOf(value);
        final StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
}
