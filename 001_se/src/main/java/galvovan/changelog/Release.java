package galvovan.changelog;

import galvovan.language.Babel;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One changelog release, filled in by ChangelogSAXHandler while parsing.
 */
public class Release {
   private int revision;
   private LocalDate date;
   private String overview;
   private String note;

   /**
    * Labels are looked up once, when the enum is initialized, so a later locale change does not
    * relabel them.
    */
   public enum Type {
      ADDED(Babel.getInstance().getLanguageBundle().getString("Release.Type.Added")),
      CHANGED(Babel.getInstance().getLanguageBundle().getString("Release.Type.Changed")),
      FIXED(Babel.getInstance().getLanguageBundle().getString("Release.Type.Fixed"));

      private final String type;

      Type(String type) {
         this.type = type;
      }

      @Override
      public String toString() {
         return type;
      }
   }

   /**
    * Holds a key only for types that have at least one entry.
    */
   private final Map<Type, List<String>> entryMap = new HashMap<>();

   /**
    * The revision of the release.
    *
    * @return the revision of the release
    */
   public int getRevision() {
      return revision;
   }

   public void setRevision(int revision) {
      this.revision = revision;
   }

   /**
    * Retrieves the release date.
    *
    * @return date of the release
    */
   public LocalDate getDate() {
      return date;
   }

   public void setDate(LocalDate date) {
      this.date = date;
   }

   /**
    * Retrieves the overview text i18n.
    *
    * @return overview of the release
    */
   public String getOverview() {
      return overview;
   }
   public void setOverview(String overview) {
      this.overview = overview;
   }

   /**
    * Retrieves a list of changes within the release.
    *
    * @param type {@link Type}
    * @return a list of changes
    */
   public List<String> getEntries(Type type) {
      List<String> entries = entryMap.get(type);
      if (entries != null) {
         // This is a read-only view, so entries added later through addEntry show up in it.
         return Collections.unmodifiableList(entries);
      }
      // A type with no entries gets an empty list, never null.
      return Collections.EMPTY_LIST;
   }

   /**
    * Retrieves the note i18n of the release.
    *
    * @return the note of the release
    */
   public String getNote() {
      return note;
   }

   public void setNote(String note) {
      this.note = note;
   }

   public void addEntry(Type type, String entry) {
      // The list for a type is created on its first entry, and entries keep the order they were
      // added in.
      List<String> entries = entryMap.get(type);
      if (entries == null) {
         entries = new ArrayList<>();
         entryMap.put(type, entries);
      }
      entries.add(entry);
   }
}
