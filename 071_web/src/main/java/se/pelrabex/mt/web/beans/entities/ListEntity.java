/*
 * Maps a list row, which holds a script, an action object, a column list, a repository id, history
 * fields and a modification time, with its language rows kept as ListLanguageEntity. The columns
 * are stored as one colon-separated string, and the static helpers convert between that string and
 * a list of names. getResultType runs the script through TppInterpreter with an SqlGenerator on
 * each call to learn what kind of result it produces. The history path and edited flag implement
 * HistoryEnabled, and equality rests on the id plus the UUID assigned at construction.
 */
package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult;
import se.pelrabex.tpp2.interpreter.TppInterpreter;

/**
 * List entity
 */
@Entity
@Table(name = "list")
public class ListEntity implements Serializable, HistoryEnabled {
    
    @Id
    @Column(name = "id")
    @TableGenerator(name = "List", 
                    table = "id_gen", pkColumnName = "table_id",
                    valueColumnName = "id", pkColumnValue = "LIST",
                    initialValue = 0)
    @GeneratedValue(generator = "List")
    private long id;
    
    @Column(name = "uuid")
    private String uuid;
            
    @Column(name = "action_object")
    private String actionObject;
    
    @Column(name = "ui_generated")
    private boolean uiGenerated;
    
    @Column(name = "script")
    private String script;
    
    /**
     * Colon-separated column names, as produced by stringListToColumns; columnsToStringList splits
     * the string back into a list.
     */
    @Column(name = "columns")
    private String columns;
    
    @Column(name = "fk_repository")
    private long repositoryID;

    /**
     * Set to the construction time and changed only through setLastModified; the other setters do
     * not touch it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_modified")
    private Date lastModified = new Date();
    
    @Column(name = "history_path")
    private String historyPath;
    
    /**
     * A new list starts with historyEdited set to true.
     */
    @Column(name = "history_edited")
    private boolean historyEdited = true;

    /**
     * Mapped by ListLanguageEntity.listEntity, which owns the foreign key; cascade ALL carries
     * persist, merge and remove through to the language rows.
     */
    @OneToMany(mappedBy = "listEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private List<ListLanguageEntity> langs = new ArrayList<>();
    
    
    public ListEntity() {
        uuid = UUID.randomUUID().toString();
    }       

    public String getActionObject() {
        return actionObject;
    }

    public void setActionObject(String actionObject) {
        this.actionObject = actionObject;
    }                

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }
    
    /**
     * Joins the names with colons. A name that itself contains a colon comes back from
     * columnsToStringList as two separate names.
     */
    public void setColumns(List<String> columns) {
        this.columns = stringListToColumns(columns);
    }

    @Override
    public boolean isHistoryEdited() {
        return historyEdited;
    }

    @Override
    public void setHistoryEdited(boolean historyEdited) {
        this.historyEdited = historyEdited;
    }        

    @Override
    public String getHistoryPath() {
        return historyPath;
    }

    @Override
    public void setHistoryPath(String historyPath) {
        this.historyPath = historyPath;
    }        

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }        

    public java.util.List<ListLanguageEntity> getLangs() {
        return langs;
    }

    public void setLangs(java.util.List<ListLanguageEntity> langs) {
        this.langs = langs;
    }        

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
    
    public long getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID(long repositoryID) {
        this.repositoryID = repositoryID;
    }
    
    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
    
    public boolean isUiGenerated() {
        return uiGenerated;
    }

    public void setUiGenerated(boolean uiGenerated) {
        this.uiGenerated = uiGenerated;
    }

    public String getUuid() {
        return uuid;
    }
        
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }    

    /**
     * Parses and interprets the script on every call. It returns a type only for DOCUMENT, MODEL
     * or SYMBOL; a null result, any interpreter error or any other result type gives null.
     */
    public SqlScriptResult.ResultType getResultType() {        
        TppInterpreter interpreter = new TppInterpreter(script);
        SqlScriptResult result = interpreter.interpret(new SqlGenerator());
        if (result != null && !interpreter.hasErrors()) {
            switch (result.getResultType()) {
                case DOCUMENT: return SqlScriptResult.ResultType.DOCUMENT;
                case MODEL: return SqlScriptResult.ResultType.MODEL;
                case SYMBOL: return SqlScriptResult.ResultType.SYMBOL;
            }
        }   
        return null;
    }

    /**
     * Puts the literal first so that a null action object gives false instead of throwing.
     */
    public boolean isStatic() {
        return "STATIC".equals(getActionObject());
    }  

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ListEntity other = (ListEntity) obj;
        if (this.id != other.id) {
            return false;
        }
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit id and the uuid hash in the same way as the other entities, so the hash
        // follows the fields that equals compares.
        hash = 13 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 13 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
    
    /**
     * Splits at every colon, so "id:name:date" gives [id, name, date]. String.split drops trailing
     * empty pieces, the result is a mutable ArrayList copy, and a null argument throws.
     */
    public static java.util.List<String> columnsToStringList(String colonSeparatedColumnsList) {
        String[] cols = colonSeparatedColumnsList.split(":");
        return new ArrayList<>(Arrays.asList(cols));
    }
    
    public static String stringListToColumns(java.util.List<String> columns) {
        // Returns early because the substring below would otherwise be given an end index of -1 on
        // an empty builder.
        if (columns.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String col : columns) {
            sb.append(col);
            sb.append(":");
        }
        // Each column was followed by a colon, so the last character is dropped: [a, b] builds
        // "a:b:" and returns "a:b".
        return sb.substring(0, sb.length() - 1);
    }    
    
}
