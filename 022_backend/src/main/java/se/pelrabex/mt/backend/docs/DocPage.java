/*
 * Lists the fixed set of documentation pages, each with an id, a display title and an output
 * filename. select checks the language and then resolves the page id.
 */
package se.pelrabex.mt.backend.docs;

import java.util.Arrays;

/** Closed set of documentation pages. */
public enum DocPage {
  OVERVIEW("overview", "Overview"),
  QUICKSTART("quickstart", "Quickstart"),
  AUTHENTICATION("authentication", "Authentication and access"),
  CONCEPTS("concepts", "Core concepts"),
  TASKS("tasks", "Common tasks"),
  REQUESTS("requests", "Requests and responses"),
  TROUBLESHOOTING("troubleshooting", "Troubleshooting and support");

  private final String id;
  private final String title;

  DocPage(String id, String title) {
    this.id = id;
    this.title = title;
  }

  public String id() {
    return id;
  }

  public String title() {
    return title;
  }

  public String filename() {
    // OVERVIEW is the site root "index.html"; other pages use their id, for example "tasks.html".
    return this == OVERVIEW ? "index.html" : id + ".html";
  }

  /** Validates the language selector and resolves the page selector. */
  public static DocPage select(String language, String page) {
    // Null, blank, or "en"/"sv" (trimmed, any case) pass; the language has no effect on the page
    // returned.
    if (language != null
        && !language.isBlank()
        && !language.trim().equalsIgnoreCase("en")
        && !language.trim().equalsIgnoreCase("sv")) {
      throw new IllegalArgumentException("Unsupported documentation language");
    }
    return fromString(page);
  }

  public static DocPage fromString(String value) {
    // A null or blank value gives OVERVIEW; otherwise the id must match exactly and is
    // case-sensitive, so "Tasks" throws.
    if (value == null || value.isBlank()) return OVERVIEW;
    return Arrays.stream(values())
        .filter(page -> page.id.equals(value))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Unknown documentation page"));
  }
}
