/*
 * Reads a Java source file line by line, picks out each String constant whose declaration starts
 * with JPQL, and prints it to standard output as an indented named-query XML element. run collects
 * the parsed queries into a case-insensitively sorted map. parseJPQL derives each query name and
 * gathers its string text, and formatJPQL splits that text into one row per clause keyword.
 * prettyPrint then writes the blocks in name order.
 */
package se.pelrabex.mt.web.beans.store;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand alone class to transform all JPQL String variables into
 * named-query XML elements.
 */
public class ConvertJPQL {

    private static final String svc = "Vertex";
    
    public static void main(String[] args) throws Exception {
        final File file = new File("/home/developer/projects/mt/trunk/server/MTServer-EJB/src/main/java/se/pelrabex/ejb/store/DBVertexService.java");
        new ConvertJPQL().run(file, svc + "Service.");
    }

    private void run(File file, String namePrefix) throws Exception {
        final BufferedReader r = new BufferedReader(new FileReader(file));
        
        // make sorted map of all named queries
        final Map<String, List<String>> queries = new TreeMap<>(new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        String line;
        try {
            while ( (line = r.readLine() ) != null) {
                if ( line.trim().startsWith("private static final String JPQL") ) {
                    final Map.Entry<String, List<String>> entry = parseJPQL(line, namePrefix, r);
                    queries.put(entry.getKey(), entry.getValue());
                }
            }
        } finally {
            r.close();
        }
        prettyPrint(queries);
    }

    /**
     * Print given named JPQL queries as a list of <named-query>'s
     */
    private void prettyPrint(Map<String, List<String>> queries) {

        for (Map.Entry<String, List<String>> entry : queries.entrySet()) {
            final String name = entry.getKey();
            final StringBuilder sb = new StringBuilder();
            sb.append(spaces(4)).append("<named-query name=\"").append(name).append("\">\n");
            sb.append(spaces(8)).append("<query>").append("\n");

            for (String line : entry.getValue()) {
                sb.append(spaces(12)).append(line).append("\n");                
            }

            sb.append(spaces(8)).append("</query>").append("\n");
            sb.append(spaces(4)).append("</named-query>").append("\n");

            System.out.println(sb.toString());
        }
    }

    private String spaces(int n) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Builds the name from the text between JPQL_ and the last '='. For example, JPQL_FIND_BY_NAME
     * with prefix VertexService. gives VertexService.findByName: the first underscore part is
     * lower-cased and later parts are capitalized; an empty part makes charAt(0) throw.
     */
    private Map.Entry<String, List<String>> parseJPQL(String line, String namePrefix, BufferedReader r) throws Exception {

        int idx1 = line.indexOf("JPQL_");
        int idx2 = line.lastIndexOf("=");
        String s = line.substring(idx1 + 5, idx2).trim();

        String[] arr = s.split("_");
        StringBuilder nameBuilder = new StringBuilder(namePrefix);

        for (int i = 0; i < arr.length; i++) {
            if (i == 0) {
                nameBuilder.append(arr[i].toLowerCase());
            } else {
                s = arr[i];
                nameBuilder.append(String.valueOf( Character.toUpperCase(s.charAt(0))) )
                    .append(s.substring(1).toLowerCase());
            }
        }

        final StringBuilder jpqlBuilder = new StringBuilder();
        // Query text is taken only from the lines after the declaration. Each line contributes
        // what lies between its first and last double quote, XML-escaped, and reading stops at the
        // first line ending in ';'.
        do {
            line = r.readLine();
            idx1 = line.indexOf("\"");
            idx2 = line.lastIndexOf("\"");
            jpqlBuilder.append( 
                line.substring(idx1+1, idx2)
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;") );
        } while (!line.trim().endsWith(";"));

        return new AbstractMap.SimpleEntry<String, List<String>>( nameBuilder.toString(), formatJPQL(jpqlBuilder.toString()) );
    }

    private List<String> formatJPQL(String jpql) {

        jpql = jpql.trim();

        // Each keyword starts a new row, but only its first occurrence is used. Matching is
        // case-sensitive, and any text before the first keyword found is dropped.
        final List<String> newLineKeyWords = Arrays.asList("SELECT", "DELETE FROM", "FROM", "WHERE", "ORDER BY", "UPDATE");

        final List<Integer> idxList = new ArrayList<>();
        for (String keyWord : newLineKeyWords) {
            // Skipping FROM when DELETE FROM is present stops the FROM inside DELETE FROM from
            // splitting that clause in two.
            if ("FROM".equals(keyWord) && jpql.contains("DELETE FROM")) {
                continue;
            }
            int idx = jpql.indexOf(keyWord);
            if (idx >= 0) {
                idxList.add(idx);                
            }
        }
        Collections.sort(idxList);

        final List<String> list = new ArrayList<>();
        for (int i = 0; i < idxList.size(); i++) {
            int begin = idxList.get(i);
            // Rows run from one keyword index to the next; e.g. SELECT v FROM Vertex v WHERE v.id
            // = :id gives indices 0, 9 and 23.
            int end = i < idxList.size() - 1 ? idxList.get(i+1) : jpql.length();
            String row = jpql.substring(begin, end);

            StringBuilder sb = new StringBuilder();
            for (String key : newLineKeyWords) {
                if (row.startsWith(key)) {
                    sb.append(key);
                    // Pads the keyword to a 12-character column, so WHERE is followed by 7 spaces,
                    // then the clause with each whitespace run collapsed to a single space.
                    sb.append(spaces(12-key.length()));
                    sb.append(row.substring(key.length()).trim().replaceAll("\\s+", " "));
                    list.add(sb.toString());
                    sb = new StringBuilder();
                }
            }            
        }

        return list;
    }
}
