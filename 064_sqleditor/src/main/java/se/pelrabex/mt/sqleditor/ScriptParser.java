/*
 * Scans a SQL DDL script line by line and records each CREATE TABLE's name together with its
 * column names, in script order. run works as a two-state loop: outside a table it looks for a
 * "create table" line with "(" on it; inside a table it passes each line to getColumnName until a
 * line containing "engine=innodb" closes the table. Content wraps the resulting map for lookups.
 */
package se.pelrabex.mt.sqleditor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ScriptParser {
    public class Content {
        private Map<String,List<String>> content;
        
        Content(Map<String,List<String>> content) {
            this.content = content;
        }
        
        public List<String> getTables() {
            return new ArrayList<>(content.keySet());
        }
        
        public List<String> getColumns(String table) {
            // An unknown table gives a fresh empty list instead of null.
            return Optional.ofNullable(content.get(table)).orElse(new ArrayList<>());
        }
    }
    
    public Content run(URL script) {
        Map<String,List<String>> content = new LinkedHashMap<>();
        // Null means no table is open; otherwise it is the list stored in the map that is
        // currently being filled.
        List<String> tableColumns = null;
        
        try(BufferedReader in = new BufferedReader(new InputStreamReader(script.openStream()))) {
            String line;
            while((line = in.readLine()) != null) {
                if(tableColumns == null) {
                    if(line.trim().toLowerCase().startsWith("create table")) {
                        // Example: "CREATE TABLE users (" becomes "users (" and the name becomes
                        // "users". If "(" is not on the same line, the statement is skipped and
                        // its columns are never collected.
                        line = line.trim().substring("create table".length()).trim();
                        int idx = line.indexOf("(");
                        if(idx >= 0) {
                            String tableName = line.substring(0, idx).trim();
                            tableColumns = new ArrayList<>();
                            // A repeated table name replaces the earlier entry with a new, empty
                            // list.
                            content.put(tableName, tableColumns);
                        }
                    }
                } else {
                    // Matched case-insensitively anywhere in the line; no other line closes a
                    // table.
                    if(line.toLowerCase().contains("engine=innodb")) {
                        tableColumns = null;
                    } else {
                        getColumnName(line).ifPresent(tableColumns::add);
                    }
                }
            }
            
        } catch (IOException ex) {
            // A read failure discards any partial results and returns an empty Content.
            return new Content(new HashMap<>());
        }
        
        
        return new Content(content);
    }
    
    private Optional<String> getColumnName(String line) {
        line = line.trim();
        
        // Blank lines, constraint and primary key clauses, and comment lines carry no column name.
        if(line.isBlank() || 
           line.toLowerCase().startsWith("constraint") ||
           line.toLowerCase().startsWith("primary key") ||
           line.toLowerCase().startsWith("/*") ||
           line.toLowerCase().startsWith("*")) {
            return Optional.empty();
        }

        // The name is the text before the first space, so "`id` bigint NOT NULL," gives "`id`"
        // with its backticks kept, and a line with no space, such as ");", gives nothing.
        int idx = line.indexOf(" ");
        return idx > 0 ? Optional.of(line.substring(0, idx)) : Optional.empty();
    }
    
}
