/*
 * Converts a Derby database to per-language text. It inserts two languages, English with id 1 and
 * Swedish with id 2. For each of many base tables it copies every row's text into a matching
 * LANGUAGE_* table, once for Swedish and once for English. Later steps overwrite English and
 * Swedish fields in those rows from the base tables' *_ENG columns, and vertex and edge label
 * bounds are copied once per language. run fixes the order of the steps, because each update step
 * rewrites rows that an earlier create step inserted. All steps share one Statement and the rs
 * field, so checkInterrupted can close whatever is open when the updater reports an interrupt.
 */
package se.pelrabex.mt.datasources.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.UUID;

/**
 * Helper class that sets up the default language entries and adds labels, strings
 * and other information related to languages to the database.
 */
public class LanguageUpdater {
    /**
     * Only polled through isInterrupted, every tenth row of each loop.
     */
    private DerbyDatabaseUpdater updater;
    private Connection connection;
    private UpdateProgressBar progressBar;
    /**
     * Shared for counts, selects and ID_GEN updates. Each new executeQuery on it closes the
     * previous result set, so every method reads one result set at a time and writes through its
     * own PreparedStatement.
     */
    private Statement stat;
    private Statement stat2;
    /**
     * The result set currently open on stat, kept in a field so that checkInterrupted can close it
     * mid-loop.
     */
    private ResultSet rs;

    public LanguageUpdater(DerbyDatabaseUpdater updater, Connection connection, UpdateProgressBar progressBar) {
        this.updater = updater;
        this.connection = connection;
        this.progressBar = progressBar;
    }

    public void run() throws Exception {
        // stat is created before the try and stat2 inside it, so the finally block null-checks
        // only stat2, in case creating it throws.
        stat = connection.createStatement();
        try {
        stat2 = connection.createStatement();

        createLanguages();
        createModelEntries();
        // LANGUAGE_SYMBOL rows must exist before updateInputFormEntries,
        // updateInstanceActivityEntries and updateInstanceRoleEntries rewrite them.
        createSymbolEntries();
        createEdgeEntries();
        createDOCategoryEntries();
        createDOStatusEntries();
        createDocumentTypeEntries();
        createExternalDocEntries();
        createDescriptionTypeEntries();
        createDescriptionEntries();
        setLanguagesOnInstanceTypes();
        // These three steps update LANGUAGE_SYMBOL rows keyed by FK_SYMBOL, using the form,
        // activity or role id as that key.
        updateInputFormEntries();
        updateInstanceActivityEntries();
        updateInstanceRoleEntries();
        createInstanceTypeEntries();
        createInstanceStatusEntries();
        // Creates the LANGUAGE_ATTRIBUTE rows that the six attribute update steps below overwrite.
        createAttributeEntries();
        updateABoolAttributeEntries();
        updateBoolAttributeEntries();
        updateExtDataAttributeEntries();
        updateFileAttributeEntries();
        updateRGAttributeEntries();
        updateMapAttributeEntries();
        createAttributeGroupEntries();
        createAttributeChoiceEntries();
        createTreeAttributeChoiceEntries();
        // The vertex step returns the next free bounds id, so edge bounds continue the same id
        // sequence. Only the edge step writes that sequence to ID_GEN.
        long nextBoundsId = createVertexLanguageBounds();
        updateEdgeLanguageBounds(nextBoundsId);

        } finally {
            // checkInterrupted may already have closed these statements. Closing a JDBC Statement
            // that is already closed has no effect.
            stat.close();
            if (stat2 != null)
                stat2.close();
        }
    }

    private void createLanguages() throws Exception {
        progressBar.setProgressText("Creating languages...");

        // The ids 1 (English) and 2 (Swedish) are used as literal FK_LANGUAGE values in every
        // method below.
        stat.executeUpdate("INSERT INTO USER_LANGUAGE VALUES (1, '23f58186-fd4d-4f24-a133-60f616c7c1b6', 'English', 'FLAG_GREAT_BRITAIN', 1, 1)");
        stat.executeUpdate("INSERT INTO USER_LANGUAGE VALUES (2, '5c1199ed-e074-4bde-8aae-0551b8899e21', 'Swedish', 'FLAG_SWEDEN', 0, 1)");
    }

    private void createModelEntries() throws Exception {
        createEntries("MODEL", "MODEL_ID", new String[]{"TITLE", "SUMMARY"}, null, "Model",
                new String[] {"ID", "TITLE", "SUMMARY", "FK_MODEL", "FK_LANGUAGE"}, "LANGUAGE_MODEL", false);
    }

    private void createSymbolEntries() throws Exception {
        createEntries("SYMBOL", "ID", new String[]{"TITLE", "SUMMARY"}, null, "Symbol",
                new String[] {"ID", "TITLE", "SUMMARY", "FK_SYMBOL", "FK_LANGUAGE"}, "LANGUAGE_SYMBOL", false);
    }

    private void createEdgeEntries() throws Exception {
        // The only caller that passes ignoreEmpty as true, so an edge whose LABEL_TEXT is null or
        // blank gets no language rows. The LABEL_TEXT value lands in TITLE.
        createEntries("EDGE", "ID", new String[]{"LABEL_TEXT"}, null, "Edge",
                new String[] {"ID", "TITLE", "FK_EDGE", "FK_LANGUAGE"}, "LANGUAGE_EDGE", true);
    }

    private void createDOCategoryEntries() throws Exception {
        createEntries("DATA_OBJECT_CATEGORY", "ID", new String[]{"TITLE"}, null, "Category",
                new String[] {"ID", "TITLE", "FK_DATA_OBJECT_CATEGORY", "FK_LANGUAGE"},
                "LANGUAGE_DATA_OBJECT_CATEGORY", false);
    }

    private void createDOStatusEntries() throws Exception {
        createEntries("DATA_OBJECT_STATUS", "ID", new String[]{"TITLE"}, null, "Status",
                new String[] {"ID", "TITLE", "FK_DATA_OBJECT_STATUS", "FK_LANGUAGE"},
                "LANGUAGE_DATA_OBJECT_STATUS", false);
    }

    private void createDocumentTypeEntries() throws Exception {
        createEntries("DOC_TYPE", "ID", new String[]{"TYPE_NAME"}, null, "Document type",
                new String[] {"ID", "TITLE", "FK_DOCUMENT_TYPE", "FK_LANGUAGE"},
                "LANGUAGE_DOCUMENT_TYPE", false);
    }

    private void createExternalDocEntries() throws Exception {
        createEntries("EXTERNAL_DOC", "ID", new String[]{"TITLE"}, null, "Document",
                new String[] {"ID", "TITLE", "FK_EXTERNAL_DOC", "FK_LANGUAGE"},
                "LANGUAGE_EXTERNAL_DOC", false);
    }

    private void createDescriptionTypeEntries() throws Exception {
        createEntries("DESCRIPTION_TYPE", "ID", new String[]{"TITLE", "SUMMARY"}, null, "Description type",
                new String[] {"ID", "TITLE", "SUMMARY", "FK_DESCRIPTION_TYPE", "FK_LANGUAGE"},
                "LANGUAGE_DESCRIPTION_TYPE", false);
    }

    private void createDescriptionEntries() throws Exception {
        createEntries("DESCRIPTION", "ID", new String[]{"LONG_TEXT"}, null, "Description",
                new String[] {"ID", "DESCRIPTION_TEXT", "FK_DESCRIPTION", "FK_LANGUAGE"},
                "LANGUAGE_DESCRIPTION", false);
    }

    private void createInstanceTypeEntries() throws Exception {
        // Passing englishColumns makes the English row take TITLE_ENG instead of a copy of TITLE.
        createEntries("INSTANCE_TYPE", "ID", new String[] {"TITLE"}, new String[] {"TITLE_ENG"},
                "Flexite registration", new String[] {"ID", "TITLE", "FK_INSTANCE_TYPE", "FK_LANGUAGE"},
                "LANGUAGE_INSTANCE_TYPE", false);
    }

    private void createInstanceStatusEntries() throws Exception {
        createEntries("INSTANCE_TYPE_STATUS", "ID", new String[] {"TITLE"}, new String[] {"TITLE_ENG"},
                "Activity status", new String[] {"ID", "TITLE", "FK_INSTANCE_STATUS", "FK_LANGUAGE"},
                "LANGUAGE_INSTANCE_STATUS", false);
    }

    private void createAttributeEntries() throws Exception {
        createEntries("ATTR_COMMON", "ID", new String[] {"TITLE"}, new String[] {"TITLE_ENG"},
                "Attribute", new String[] {"ID", "TITLE", "FK_ATTRIBUTE", "FK_LANGUAGE"},
                "LANGUAGE_ATTRIBUTE", false);
    }

    private void createAttributeGroupEntries() throws Exception {
        createEntries("ATTRIBUTE_GROUP", "ATTRIBUTE_GROUP_ID", new String[] {"TITLE"}, new String[] {"TITLE_ENG"},
                "Attribute group", new String[] {"ID", "TITLE", "FK_ATTRIBUTE_GROUP", "FK_LANGUAGE"},
                "LANGUAGE_ATTRIBUTE_GROUP", false);
    }

    private void createAttributeChoiceEntries() throws Exception {
        createEntries("ATTR_CHOICE", "ID", new String[] {"TEXT"}, new String[] {"TEXT_ENG"},
                "Attribute choice", new String[] {"ID", "TITLE", "FK_ATTRIBUTE_CHOICE", "FK_LANGUAGE"},
                "LANGUAGE_ATTRIBUTE_CHOICE", false);
    }

    private void createTreeAttributeChoiceEntries() throws Exception {
        createEntries("ATTR_TREE_CHOICE", "ID", new String[] {"TEXT"}, new String[] {"TEXT_ENG"},
                "Tree choice", new String[] {"ID", "TITLE", "FK_TREE_ATTRIBUTE_CHOICE", "FK_LANGUAGE"},
                "LANGUAGE_TREE_ATTRIBUTE_CHOICE", false);
    }

    /**
     * Copies every row of baseTable into langTable as two rows, first Swedish (language 2) with
     * the oldColumns values, then English (language 1) with the englishColumns values. langColumns
     * must name exactly oldColumns.length + 3 columns: the new id, one per old column, the key
     * back to the base row, and the language. The insert always adds UUID after them, and the
     * placeholder count depends on this.
     */
    private void createEntries(String baseTable, String idColumn, String[] oldColumns, String[] englishColumns,
                               String progressName, String[] langColumns, String langTable,
                               boolean ignoreEmpty) throws Exception {

        // A null array becomes an empty one, so the loops below skip it and the English row reuses
        // the old values.
        if (englishColumns == null)
            englishColumns = new String[0];
        // The count feeds only the progress text.
        rs = stat.executeQuery("SELECT COUNT(*) FROM " + baseTable);
        rs.next();
        long count = rs.getLong(1);
        rs.close();
        String query = "SELECT " + idColumn + ", ";
        for (int i = 0; i < oldColumns.length; i++) {
            query += oldColumns[i];
            // Only the last old column, when no English columns follow, is followed by a space
            // rather than a comma. Example: TITLE, SUMMARY on MODEL gives "SELECT MODEL_ID, TITLE,
            // SUMMARY FROM MODEL". TITLE plus TITLE_ENG gives "SELECT ID, TITLE, TITLE_ENG FROM
            // INSTANCE_TYPE".
            query += i >= oldColumns.length - 1 && englishColumns.length <= 0 ? " " : ", ";
        }
        for (int i = 0; i < englishColumns.length; i++) {
            query += englishColumns[i];
            query += i < englishColumns.length - 1 ? ", " : " ";
        }
        query += "FROM " + baseTable;
        rs = stat.executeQuery(query);
        String update = "INSERT INTO " + langTable + "(";
        for (int i = 0; i < langColumns.length; i++) {
            update += langColumns[i] + ", ";
        }
        // There are n + 4 placeholders for n old columns. For Model (n = 2) the parameters are 1
        // id, 2 TITLE, 3 SUMMARY, 4 FK_MODEL, 5 FK_LANGUAGE and 6 UUID.
        update += "UUID) VALUES (?,";
        for (int i = 0; i < oldColumns.length; i++) {
            update += "?,";
        }
        update += "?,?,?)";
        PreparedStatement ps = connection.prepareStatement(update);
        // Ids in each language table are numbered from 1 and go up by two per copied base row.
        int nextLangId = 1;
        try {
        int current = 1;
        while (rs.next()) {
            // The interrupt check runs on rows 10, 20, 30 and so on. The finally block below still
            // closes ps when it throws.
            if (current % 10 == 0)
                checkInterrupted();
            progressBar.setProgressText(progressName + String.format(" language entries %s of %s", current++, count));
            String[] values = new String[oldColumns.length];
            long id = rs.getLong(1);
            // Stays true only when every text value in the row, English ones included, is null or
            // blank after trimming.
            boolean isEmpty = true;
            for (int i = 0; i < values.length; i++) {
                values[i] = rs.getString(i + 2);
                if (values[i] != null && values[i].trim().length() > 0) {
                    isEmpty = false;
                }
            }

            String[] englishValues = null;
            if (englishColumns.length > 0) {
                englishValues = new String[englishColumns.length];
                for (int i = 0; i < englishValues.length; i++) {
                    // English columns follow the id and the old columns in the select, so their
                    // index is offset by values.length + 2.
                    englishValues[i] = rs.getString(i + values.length + 2);
                    if (englishValues[i] != null && englishValues[i].trim().length() > 0) {
                        isEmpty = false;
                    }
                }
            }
            else {
                // With no English columns the English row is a copy of the same text.
                englishValues = values;
            }

            if (ignoreEmpty && isEmpty) {
                continue;
            }

            // First insert: the Swedish row.
            ps.setLong(1, nextLangId++);
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null)
                    ps.setNull(i + 2, Types.VARCHAR);
                else
                    ps.setString(i + 2, values[i]);
            }
            // At n + 2 goes the base row id, at n + 3 language 2 (Swedish), at n + 4 a fresh
            // random UUID.
            ps.setLong(values.length + 2, id);
            ps.setLong(values.length + 3, 2);
            ps.setString(values.length + 4, UUID.randomUUID().toString());
            ps.executeUpdate();
            // Second insert: the English row. The base row id at n + 2 stays bound from the first
            // insert, so only the id, the texts, the language and the UUID are set again.
            ps.setLong(1, nextLangId++);
            for (int i = 0; i < englishValues.length; i++) {
                if (englishValues[i] == null)
                    ps.setNull(i + 2, Types.VARCHAR);
                else
                    ps.setString(i + 2, englishValues[i]);
            }
            ps.setLong(englishValues.length + 3, 1);
            ps.setString(values.length + 4, UUID.randomUUID().toString());
            ps.executeUpdate();
        }
        } finally {
            ps.close();
        }
        rs.close();

        // Stores the next free id. Example: three base rows with none skipped produce ids 1 to 6,
        // so ID becomes 7.
        stat.executeUpdate("UPDATE ID_GEN SET ID=" + nextLangId + " WHERE \"TABLE\"='" + langTable + "'");
    }

    private void setLanguagesOnInstanceTypes() throws Exception {
        stat.executeUpdate("UPDATE INSTANCE_TYPE SET FK_LANGUAGE_ENG=1, FK_LANGUAGE_SWE=2");  // Sets English to language 1 and Swedish to language 2
    }

    /**
     * Writes form help links (FIELD1), help texts (FIELD2) and the English title into the
     * LANGUAGE_SYMBOL rows whose FK_SYMBOL equals the form id.
     */
    private void updateInputFormEntries() throws Exception {
        rs = stat.executeQuery("SELECT COUNT(*) FROM INPUT_FORM");
        rs.next();
        long count = rs.getLong(1);
        rs.close();
        rs = stat.executeQuery("SELECT ID, TITLE_ENG, HELP_TEXT, HELP_TEXT_ENG, HELP_EXT_LINK_SVE," +
               " HELP_EXT_LINK_ENG FROM INPUT_FORM");
        int current = 1;
        while (rs.next()) {
            if (current % 10 == 0)
                checkInterrupted();
            progressBar.setProgressText(String.format("Form language entries %s of %s", current++, count));
            long id = rs.getLong(1);
            String titleEng = rs.getString(2);
            String helpSve = rs.getString(3);
            String helpEng = rs.getString(4);
            String linkSve = rs.getString(5);
            String linkEng = rs.getString(6);
            // The statement is prepared and closed anew for each row. The English update (language
            // 1) also replaces TITLE.
            PreparedStatement ps = connection.prepareStatement(
                    "UPDATE LANGUAGE_SYMBOL SET FIELD1=?, FIELD2=?, TITLE=? WHERE FK_SYMBOL=? AND FK_LANGUAGE=?");
            ps.setString(1, linkEng);
            ps.setString(2, helpEng);
            ps.setString(3, titleEng);
            ps.setLong(4, id);
            ps.setLong(5, 1);
            ps.executeUpdate();
            ps.close();
            // The Swedish row keeps the title copied from SYMBOL and only gets the link and help
            // text.
            ps = connection.prepareStatement(
                    "UPDATE LANGUAGE_SYMBOL SET FIELD1=?, FIELD2=? WHERE FK_SYMBOL=? AND FK_LANGUAGE=?");
            ps.setString(1, linkSve);
            ps.setString(2, helpSve);
            ps.setLong(3, id);
            ps.setLong(4, 2);
            ps.executeUpdate();
            ps.close();
        }
        rs.close();
    }

    /**
     * Replaces only the English title in LANGUAGE_SYMBOL. The Swedish row keeps the text copied
     * from SYMBOL.
     */
    private void updateInstanceActivityEntries() throws Exception {
        rs = stat.executeQuery("SELECT COUNT(*) FROM INSTANCE_ACTIVITY");
        rs.next();
        long count = rs.getLong(1);
        rs.close();
        rs = stat.executeQuery("SELECT INSTANCE_ACTIVITY_ID, TITLE_ENG FROM INSTANCE_ACTIVITY");
        int current = 1;
        while (rs.next()) {
            if (current % 10 == 0)
                checkInterrupted();
            progressBar.setProgressText(
                    String.format("Flexite activity language entries %s of %s", current++, count));
            long id = rs.getLong(1);
            String titleEng = rs.getString(2);
            PreparedStatement ps = connection.prepareStatement(
                    "UPDATE LANGUAGE_SYMBOL SET TITLE=? WHERE FK_SYMBOL=? AND FK_LANGUAGE=?");
            ps.setString(1, titleEng);
            ps.setLong(2, id);
            ps.setLong(3, 1);
            ps.executeUpdate();
            ps.close();
        }
        rs.close();
    }

    /**
     * Same as the activity step, keyed by INSTANCE_ROLE_ID.
     */
    private void updateInstanceRoleEntries() throws Exception {
        rs = stat.executeQuery("SELECT COUNT(*) FROM INSTANCE_ROLE");
        rs.next();
        long count = rs.getLong(1);
        rs.close();
        rs = stat.executeQuery("SELECT INSTANCE_ROLE_ID, TITLE_ENG FROM INSTANCE_ROLE");
        int current = 1;
        while (rs.next()) {
            if (current % 10 == 0)
                checkInterrupted();
            progressBar.setProgressText(
                    String.format("Flexite role language entries %s of %s", current++, count));
            long id = rs.getLong(1);
            String titleEng = rs.getString(2);
            PreparedStatement ps = connection.prepareStatement(
                    "UPDATE LANGUAGE_SYMBOL SET TITLE=? WHERE FK_SYMBOL=? AND FK_LANGUAGE=?");
            ps.setString(1, titleEng);
            ps.setLong(2, id);
            ps.setLong(3, 1);
            ps.executeUpdate();
            ps.close();
        }
        rs.close();
    }

    private void updateABoolAttributeEntries() throws Exception {
        // Each attribute table's Swedish and English caption go into STRING_FIELD1 of its two
        // LANGUAGE_ATTRIBUTE rows.
        updateAttributes("ATTR_ABOOL", "CAPTION", "CAPTION_ENG", "Anonymous");
    }

    private void updateBoolAttributeEntries() throws Exception {
        updateAttributes("ATTR_BOOL", "CAPTION", "CAPTION_ENG", "Checkbox");
    }

    private void updateExtDataAttributeEntries() throws Exception {
        updateAttributes("ATTR_EXTDATA", "CAPTION", "CAPTION_ENG", "HINT", "HINT_ENG", "External Data");
    }

    private void updateFileAttributeEntries() throws Exception {
        updateAttributes("ATTR_FILE", "CAPTION", "CAPTION_ENG", "File");
    }

    private void updateRGAttributeEntries() throws Exception {
        updateAttributes("ATTR_RG", "CAPTION", "CAPTION_ENG", "Radio group");
    }

    private void updateMapAttributeEntries() throws Exception {
        // Map attributes have two caption pairs, filling STRING_FIELD1 and STRING_FIELD2.
        updateAttributes("ATTR_MAP", "CAPTION_X", "CAPTION_X_ENG", "CAPTION_Y", "CAPTION_Y_ENG",
                "Map");
    }

    private void updateAttributes(String attrTable, String sveField, String engField,
                                  String progressName) throws Exception {
        // Null second fields make usesField2 false, so only STRING_FIELD1 is written.
        updateAttributes(attrTable, sveField, engField, null, null, progressName);
    }

    /**
     * Updates the English and Swedish LANGUAGE_ATTRIBUTE rows for each attribute id in attrTable.
     * The rows must already exist, and an attribute with no matching row updates nothing.
     */
    private void updateAttributes(String attrTable, String sveField1, String engField1,
                                  String sveField2, String engField2, String progressName)
            throws Exception {
        rs = stat.executeQuery("SELECT COUNT(*) FROM " + attrTable);
        rs.next();
        long count = rs.getLong(1);
        rs.close();
        // Both second-field names must be non-null. If only one is given, the second field is
        // ignored.
        boolean usesField2 = sveField2 != null && engField2 != null;
        String query = "SELECT ID, " + sveField1 + ", " + engField1;
        if (usesField2) {
            query += ", " + sveField2 + ", " + engField2;
        }
        query += " FROM " + attrTable;
        String update = "UPDATE LANGUAGE_ATTRIBUTE SET STRING_FIELD1=?";
        if (usesField2) {
            update += ", STRING_FIELD2=?";
        }
        update += " WHERE FK_ATTRIBUTE=? AND FK_LANGUAGE=?";
        PreparedStatement ps = connection.prepareStatement(update);
        try {
        rs = stat.executeQuery(query);
        int current = 1;
        while (rs.next()) {
            if (current % 10 == 0)
                checkInterrupted();
            String text = String.format("%s attribute language entries %s of %s",
                    progressName, current++, count);
            progressBar.setProgressText(text);
            long id = rs.getLong(1);
            String field1Sve = rs.getString(2);
            String field1Eng = rs.getString(3);
            String field2Sve = usesField2 ? rs.getString(4) : null;
            String field2Eng = usesField2 ? rs.getString(5) : null;

            // The English update comes first, with language 1.
            ps.setString(1, field1Eng);
            if (usesField2)
                ps.setString(2, field2Eng);
            // Parameter positions shift with the optional field. With one field: 1 text, 2
            // FK_ATTRIBUTE, 3 FK_LANGUAGE. With two fields: 1 and 2 texts, 3 FK_ATTRIBUTE, 4
            // FK_LANGUAGE.
            ps.setLong(usesField2 ? 3 : 2, id);
            ps.setLong(usesField2 ? 4 : 3, 1);
            ps.executeUpdate();
            // The Swedish update reuses the attribute id already bound and changes only the texts
            // and the language.
            ps.setString(1, field1Sve);
            if (usesField2)
                ps.setString(2, field2Sve);
            ps.setLong(usesField2 ? 4 : 3, 2);
            ps.executeUpdate();
        }
        } finally {
            ps.close();
        }
        rs.close();
    }

    /**
     * Inserts two LANGUAGE_BOUNDS rows per vertex, language 1 then language 2, both with the
     * vertex's label bounds. Returns the next unused id.
     */
    private long createVertexLanguageBounds() throws Exception {
        rs = stat.executeQuery("SELECT COUNT(*) FROM VERTEX");
        rs.next();
        long count = rs.getLong(1);
        rs.close();
        long nextId = 1;
        PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO LANGUAGE_BOUNDS VALUES (?,?,?,?,?,?,?,?,?,?)");
        try {
        rs = stat.executeQuery("SELECT ID, LBOUNDS_X, LBOUNDS_Y, LBOUNDS_WIDTH, LBOUNDS_HEIGHT FROM VERTEX");
        int current = 1;
        while (rs.next()) {
            if (current % 10 == 0)
                checkInterrupted();
            progressBar.setProgressText(String.format("Language label bounds %s of %s",
                    current++, count));
            Long vertexId = rs.getLong(1);
            // getInt gives 0 for SQL NULL, so a vertex without bounds gets zero values.
            int x = rs.getInt(2);
            int y = rs.getInt(3);
            int width = rs.getInt(4);
            int height = rs.getInt(5);

            ps.setLong(1, nextId++);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, width);
            ps.setInt(5, height);
            ps.setLong(6, 1);
            // Column 7 holds the vertex id and column 8 is null. Edge rows reverse these two.
            ps.setLong(7, vertexId);
            ps.setNull(8, Types.BIGINT);
            ps.setString(9, UUID.randomUUID().toString());
            ps.setLong(10, -1);
            ps.executeUpdate();
            // The second row differs only in id, language (2) and UUID.
            ps.setLong(1, nextId++);
            ps.setLong(6, 2);
            ps.setString(9, UUID.randomUUID().toString());
            ps.executeUpdate();
        }
        } finally {
            ps.close();
        }
        rs.close();
        // Example: three vertices use ids 1 to 6 and return 7.
        return nextId;
    }

    /**
     * Continues the bounds id sequence from the vertex step, adding two rows per edge label, then
     * stores the next free id.
     */
    private void updateEdgeLanguageBounds(long nextId) throws Exception {
        rs = stat.executeQuery("SELECT COUNT(*) FROM EDGE");
        rs.next();
        long count = rs.getLong(1);
        rs.close();
        PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO LANGUAGE_BOUNDS VALUES (?,?,?,?,?,?,?,?,?,?)");
        try {
        rs = stat.executeQuery("SELECT ID, LABEL_X, LABEL_Y, LABEL_WIDTH, LABEL_HEIGHT FROM EDGE");
        int current = 1;
        while (rs.next()) {
            if (current % 10 == 0)
                checkInterrupted();
            progressBar.setProgressText(String.format("Edge label bounds %s of %s",
                    current++, count));
            Long edgeId = rs.getLong(1);
            int x = rs.getInt(2);
            int y = rs.getInt(3);
            int width = rs.getInt(4);
            int height = rs.getInt(5);

            ps.setLong(1, nextId++);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, width);
            ps.setInt(5, height);
            ps.setLong(6, 1);
            ps.setNull(7, Types.BIGINT);
            ps.setLong(8, edgeId);
            ps.setString(9, UUID.randomUUID().toString());
            ps.setLong(10, -1);
            ps.executeUpdate();
            ps.setLong(1, nextId++);
            ps.setLong(6, 2);
            ps.setString(9, UUID.randomUUID().toString());
            ps.executeUpdate();
        }
        } finally {
            ps.close();
        }
        rs.close();
        // Example: starting at 7 with two edges uses ids 7 to 10, so ID becomes 11.
        stat.executeUpdate("UPDATE ID_GEN SET ID=" + nextId + " WHERE \"TABLE\"='LANGUAGE_BOUNDS'");
    }

    /**
     * When the updater reports an interrupt, closes the shared statements and the current result
     * set, then throws. This aborts the current loop and every step that run has not reached yet.
     */
    private void checkInterrupted() throws Exception {
        if (updater.isInterrupted()) {
            if (stat != null) {
                stat.close();
            }
            if (stat2 != null) {
                stat2.close();
            }
            if (rs != null) {
                rs.close();
            }
            throw new InterruptedException();
        }
    }
}
