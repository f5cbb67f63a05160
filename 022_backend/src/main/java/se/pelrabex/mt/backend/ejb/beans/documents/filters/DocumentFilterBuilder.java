/*
 * Collects document query criteria in nullable fields that filters fill in through the fluent
 * with* methods, each returning the same builder. Entity arguments are reduced to ids, user ids or
 * keys before they are stored, so the builder holds only plain values. A null field means that
 * criterion was never set. isModified compares the builder with a shared untouched instance
 * through equals to tell whether any with* call has changed it.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.filters;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import se.pelrabex.mt.backend.web.db.entities.DocumentTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.PermissionGroupEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.db.entities.VariableEntity;

public class DocumentFilterBuilder
{
   /**
    * An instance that is never changed; isModified compares against it, so no code may call a
    * with* method on it.
    */
   private static final DocumentFilterBuilder DEFAULT = new DocumentFilterBuilder();

   /**
    * Ids of the wanted types; includeNoDocumentTypes says whether documents with no type should
    * match as well.
    */
   private List<Long> documentTypes;
   private Boolean includeNoDocumentTypes;

   private String titlePattern;

   private Instant withChangesSince;

   private Boolean withMissingTranslations;

   private List<String> creators;
   private List<String> owners;
   private List<Long> groups;

   private List<String> lastModifiedBy;

   private List<String> rootKeys;
   private Boolean includeNoRoots;

   public DocumentFilterBuilder()
   {
   }

   /**
    * Empty values count as set: withTypes(false, List.of()) stores Boolean false and an empty
    * list, both different from null, so this returns true.
    */
   public boolean isModified()
   {
      return !DEFAULT.equals(this);
   }

   public List<Long> getDocumentTypes()
   {
      return documentTypes;
   }

   public Boolean getIncludeNoDocumentTypes()
   {
      return includeNoDocumentTypes;
   }

   public String getTitlePattern()
   {
      return titlePattern;
   }

   public Instant getWithChangesSince()
   {
      return withChangesSince;
   }

   public Boolean getWithMissingTranslations()
   {
      return withMissingTranslations;
   }

   public List<String> getCreators()
   {
      return creators;
   }

   public List<String> getOwners()
   {
      return owners;
   }

   public List<Long> getGroups()
   {
      return groups;
   }

   public List<String> getLastModifiedBy()
   {
      return lastModifiedBy;
   }

   public List<String> getRootKeys()
   {
      return rootKeys;
   }

   public Boolean getIncludeNoRoots()
   {
      return includeNoRoots;
   }

   public DocumentFilterBuilder withPattern(String filterString, boolean exactMatch, boolean ignoreCase)
   {
      // A second call replaces the earlier pattern; MTPatternQuery.addFlags merges the match flags
      // into the stored string.
      titlePattern = MTPatternQuery.addFlags(filterString, exactMatch, ignoreCase);
      return this;
   }

   public DocumentFilterBuilder withTypes(boolean includeNoDocumentTypes, List<DocumentTypeEntity> types)
   {
      this.includeNoDocumentTypes = includeNoDocumentTypes;
      // Only the ids are kept, in a list from Stream.toList that cannot be modified; a null types
      // list throws NullPointerException.
      documentTypes = types.stream().map(DocumentTypeEntity::getId).toList();
      return this;
   }

   public DocumentFilterBuilder withDocumentRoots(boolean includeNoDocumentRoots, List<VariableEntity> roots)
   {
      includeNoRoots = includeNoDocumentRoots;
      // Roots are stored by key rather than by id, the same key that DocumentRootFilter writes
      // into its filter strings.
      rootKeys = roots.stream().map(VariableEntity::getKey).toList();
      return this;
   }

   public DocumentFilterBuilder withChangesSince(Instant date)
   {
      withChangesSince = date;
      return this;
   }

   public DocumentFilterBuilder withGroups(List<PermissionGroupEntity> groups)
   {
      // Each permission group is reduced to the id of its group entity.
      this.groups = groups.stream().map(g -> g.getGroupEntity().getId()).toList();
      return this;
   }

   public DocumentFilterBuilder withCreators(List<UserEntity> users)
   {
      // Creators, owners and lastModifiedBy are separate lists of user ids; each call replaces
      // only its own list.
      creators = users.stream().map(UserEntity::getUserId).toList();
      return this;
   }

   public DocumentFilterBuilder withOwners(List<UserEntity> users)
   {
      owners = users.stream().map(UserEntity::getUserId).toList();
      return this;
   }

   public DocumentFilterBuilder withLastModifiedBy(List<UserEntity> users)
   {
      lastModifiedBy = users.stream().map(UserEntity::getUserId).toList();
      return this;
   }

   public DocumentFilterBuilder withMissingTranslations()
   {
      // This can only set true, so null is the only way the criterion is off.
      withMissingTranslations = true;
      return this;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DocumentFilterBuilder that = (DocumentFilterBuilder) o;
      // Compares every criterion field. A field missing here would also be invisible to
      // isModified, so a new field must be added both here and in hashCode.
      return Objects.equals(documentTypes, that.documentTypes)
            && Objects.equals(includeNoDocumentTypes, that.includeNoDocumentTypes)
            && Objects.equals(titlePattern, that.titlePattern)
            && Objects.equals(withChangesSince, that.withChangesSince)
            && Objects.equals(withMissingTranslations, that.withMissingTranslations)
            && Objects.equals(creators, that.creators)
            && Objects.equals(owners, that.owners)
            && Objects.equals(groups, that.groups)
            && Objects.equals(lastModifiedBy, that.lastModifiedBy)
            && Objects.equals(rootKeys, that.rootKeys)
            && Objects.equals(includeNoRoots, that.includeNoRoots);
   }

   @Override
   public int hashCode()
   {
      // Hashes the same eleven fields that equals compares.
      return Objects.hash(documentTypes, includeNoDocumentTypes, titlePattern, withChangesSince,
            withMissingTranslations, creators, owners, groups, lastModifiedBy, rootKeys, includeNoRoots);
   }
}
