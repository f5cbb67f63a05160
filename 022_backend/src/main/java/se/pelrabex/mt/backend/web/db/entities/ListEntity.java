/*
 * JPA entity for the "list" table that holds a list's script, its colon-joined column names, an
 * action object, a repository link, history flags and per-language child rows. `getResultType` and
 * `execute` both interpret the stored script with a `TppInterpreter` and a `SqlGenerator`.
 * `execute` runs only for lists whose action object is "STATIC". It fills the snapshot and
 * repository markers, then evaluates the prepared result through a database reader chosen from the
 * context values. For symbol and model results it then looks up each returned id in batches of
 * 1000 and keeps only the highest revision per uuid.
 */
package se.pelrabex.mt.backend.web.db.entities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.ejb.beans.SqlBean;
import se.pelrabex.mt.backend.ejb.beans.relations.LockedRevisionsDatabaseReader;
import se.pelrabex.mt.backend.ejb.beans.relations.OptimizedDatabaseReader;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult;
import se.pelrabex.tpp2.interpreter.TppInterpreter;

@Entity @Table(name = "list")
public class ListEntity implements Serializable, HistoryEnabled {

	/**
	 * Ids come from the "id_gen" table row keyed "LIST", with the generator's initial value set to
	 * 0.
	 */
	@Id @Column(name = "id")
	@TableGenerator(
			name = "List",
			table = "id_gen",
			pkColumnName = "table_id",
			valueColumnName = "id",
			pkColumnValue = "LIST",
			initialValue = 0
	)
	@GeneratedValue(generator = "List")
	private Long id;
	
	/**
	 * Set to a random UUID by the constructor; together with `id` it decides `equals` and
	 * `hashCode`.
	 */
	@Column(name = "uuid")
	private String uuid;
	
	/**
	 * The value "STATIC" is what `isStatic` checks, and `execute` refuses any list without it.
	 */
	@Column(name = "action_object")
	private String actionObject;
	
	@Column(name = "ui_generated")
	private boolean uiGenerated;
	
	@Column(name = "script")
	private String script;
	
	/**
	 * Column names joined with ':'; `columnsToStringList` and `stringListToColumns` convert to and
	 * from the list form.
	 */
	@Column(name = "columns")
	private String columns;
	
	/**
	 * Shares the "fk_repository" column with `repositoryEntity`, whose join is neither insertable
	 * nor updatable, so this long is the value that gets written.
	 */
	@Column(name = "fk_repository")
	private long repositoryID;
	
	/**
	 * Starts as the creation time cut to whole seconds; nothing in this class updates it on
	 * change.
	 */
	@Column(name = "last_modified")
	private Instant lastModified = Instant.now().truncatedTo(ChronoUnit.SECONDS);
	
	@Column(name = "history_path")
	private String historyPath;
	
	/**
	 * New lists start flagged as history-edited.
	 */
	@Column(name = "history_edited")
	private boolean historyEdited = true;

	/**
	 * Read-only view of the same foreign key as `repositoryID`; assigning only this field does not
	 * change the stored repository.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository", insertable = false, updatable = false)
    private RepositoryEntity repositoryEntity;
	
	/**
	 * The `listEntity` field of each `ListLanguageEntity` owns this relation, and cascade ALL
	 * carries persist, merge and remove from the list to its language rows.
	 */
	@OneToMany(
			mappedBy = "listEntity",
			cascade = CascadeType.ALL,
			fetch = FetchType.LAZY
	)
	private List<ListLanguageEntity> langs = new ArrayList<>();

	/**
	 * Field-mapped, so loading a stored row replaces this random uuid with the persisted one.
	 */
	public ListEntity() {
		this.uuid = UUID.randomUUID().toString();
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
	 * Stores the list joined by ':'; for example ["a","b"] becomes "a:b", and an empty list
	 * becomes "".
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
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<ListLanguageEntity> getLangs() {
		return langs;
	}

	public void setLangs(List<ListLanguageEntity> langs) {
		this.langs = langs;
	}

	public Instant getLastModified() {
		return lastModified;
	}

	public void setLastModified(Instant lastModified) {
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

	public void setUiGenerated(boolean isUIGenerated) {
		this.uiGenerated = isUIGenerated;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public RepositoryEntity getRepositoryEntity() {
		return repositoryEntity;
	}

	public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
		this.repositoryEntity = repositoryEntity;
	}

	/**
	 * Two instances are equal only if they are the same class and both `id` and `uuid` match; two
	 * unsaved lists with null ids compare by uuid alone.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ListEntity other = (ListEntity) obj;
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		return Objects.equals(this.uuid, other.uuid);
	}

	@Override
	public int hashCode() {
		// Mixes `id` and `uuid` with multiplier 13 from seed 7, a null field adding 0, so it
		// agrees with `equals`.
		int hash = 7;
		hash = 13 * hash + (this.id != null ? this.id.hashCode() : 0);
		hash = 13 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}
	
	/**
	 * `String.split` drops trailing empty pieces, so "a:b:" gives [a, b]; an empty string gives a
	 * single empty element. The result is a new ArrayList, so callers may change it.
	 */
	public static List<String> columnsToStringList(String colonSeparatedColumnsList) {
		String[] cols = colonSeparatedColumnsList.split(":");
		return new ArrayList<>(Arrays.asList(cols));
	}
	
	/**
	 * Each name is followed by ':' and the final character is cut off, so ["a","b"] builds "a:b:"
	 * and returns "a:b". The empty check comes first because `substring(0, -1)` would throw.
	 */
	public static String stringListToColumns(List<String> columns) {
		if (columns.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String col : columns) {
			sb.append(col);
			sb.append(":");
		}
		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * Parses and interprets the script on every call. It returns DOCUMENT, MODEL or SYMBOL only
	 * when the interpreter produced a result without errors, and returns null in every other case.
	 */
	public SqlScriptResult.ResultType getResultType() {
		TppInterpreter interpreter = new TppInterpreter(this.script);
		SqlScriptResult result = interpreter.interpret(new SqlGenerator());
		if (result != null && !interpreter.hasErrors()) {
			switch (result.getResultType()) {
			case DOCUMENT:
				return SqlScriptResult.ResultType.DOCUMENT;
			case MODEL:
				return SqlScriptResult.ResultType.MODEL;
			case SYMBOL:
				return SqlScriptResult.ResultType.SYMBOL;
			default:
				break;
			}
		}
		return null;
	}

	public boolean isStatic() {
		return "STATIC".equals(getActionObject());
	}
	
	/**
	 * Returns the ids the static script selects in the given snapshot. `contextValues` may be
	 * empty, or start with "locked-revisions", optionally followed by "true" to ask for initial
	 * revisions.
	 */
	@SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
	public List<Long> execute(SqlBean sqlBean, SnapshotEntity snapshot, String... contextValues) {
		if (!isStatic()) {
			// Lists that are not STATIC are turned away here, before the script is interpreted.
			throw new IllegalStateException("This is a custom relation, should be executed through RelationBean");
		}
		// execute the relation script with the supplied snapshot
		TppInterpreter interpreter = new TppInterpreter(this.script);
		SqlScriptResult result = interpreter.interpret(new SqlGenerator());
		if (interpreter.hasErrors()) {
			String errors = interpreter.getErrorsAsString();
			// Interpreter errors are raised unchecked, carrying the interpreter's error text.
			throw new RuntimeException(errors);
		}

		Map<SqlScriptResult.PreparedStatementMarkers, String> markerMap = new HashMap<>();

		boolean lockedRevisions = false;
		boolean initialRevisions = false;

		// With no context values the optimized reader is used. A first value other than
		// "locked-revisions" throws. A second value of exactly "true" sets initial revisions, and
		// values after the second are ignored.
		if (contextValues.length > 0) {
			if (!contextValues[0].equals("locked-revisions")) {
				throw new IllegalArgumentException("To many context values supplied to the execute method.");
			} else {
				lockedRevisions = true;

				if (contextValues.length > 1) {
					initialRevisions = "true".equals(contextValues[1]);
				}
			}
		}

		// Only the snapshot and repository markers can be filled here; any other needed marker is
		// left out of the map.
		for (SqlScriptResult.PreparedStatementMarkers marker : result.getNeededMarkers()) {
			if (marker == SqlScriptResult.PreparedStatementMarkers.SNAPSHOT_ID) {
				// supply the snapshot ID to the script
				markerMap.put(marker, Long.toString(snapshot.getId()));
			} else if (marker == SqlScriptResult.PreparedStatementMarkers.REPOSITORY_ID) {
				RepositoryEntity repository = snapshot.getRepository();
				markerMap.put(marker, Long.toString(repository.getId()));
			}
			// we don't have access to model context here, so not possible to supply a model context ID
		}
		// The markers must be applied before `evaluate`, which runs the prepared statements
		// through the reader.
		result.prepare(markerMap);
		DatabaseReader<Long> dbReader;
		// The reader decides how revisions are read: locked revisions, optionally the initial
		// ones, or the optimized default.
		if(lockedRevisions) {
			dbReader = new LockedRevisionsDatabaseReader(sqlBean, initialRevisions);
		}
		else {
			dbReader = new OptimizedDatabaseReader(sqlBean);
		}
		Collection<Long> evaluation = result.evaluate(dbReader);
		
		// Copied into a list so it can be cut into `subList` batches.
		List<Long> allMatching = new ArrayList<>(evaluation);
		
		int splitStart = 0;
		int maxBatchSize = 1_000;
		// At most 1000 ids per query. For 2500 ids the batches are [0,1000), [1000,2000) and
		// [2000,2500). With no ids the size is 0 and the loop below never runs.
		int batchSize = allMatching.size() > maxBatchSize ? maxBatchSize : allMatching.size();
		long repoID = snapshot.getRepository().getId();
		
		// A null result type also fails this test, so it takes the same path as a model result.
		if (getResultType() != SqlScriptResult.ResultType.DOCUMENT) {
			// Pairs a row's id with its revision so the highest revision can be picked per uuid.
			class IdAndRevision {
				private final long id;
				private final long rev;
				
				public IdAndRevision(long id, long rev) {
					this.id = id;
					this.rev = rev;
				}
			}
			// entity relation, it is possible that multiple versions of the same entity appear in the result
			// so we need to remove it here, ie we want the highest revision for a given uuid
			List<Long> noDuplicates = new ArrayList<>();
			Map<String, List<IdAndRevision>> revisionsByUuid = new HashMap<>();
			
			// SYMBOL results are looked up by "id" in the symbol table; anything else uses
			// "model_id" in the model table.
			final String id = getResultType() == SqlScriptResult.ResultType.SYMBOL ? "id" : "model_id";
			final String table = getResultType() == SqlScriptResult.ResultType.SYMBOL ? "symbol" : "model";
			
			final String sqlBase = "SELECT " + id + ", uuid, rev FROM " + table + " WHERE " + id + " in ";
			
			// first map all the ids to uuids, also add the rev
			while (splitStart < allMatching.size()) {
				// `Math.min` stops the last batch at the end of the list instead of overrunning
				// it.
				List<Long> partitioned = allMatching.subList(splitStart, Math.min(splitStart + batchSize, allMatching.size()));

				// Builds an IN list such as "(5, 9, 12)" and limits rows to the snapshot's
				// repository.
				String sql = sqlBase +
						partitioned.stream().map(aResultId -> Long.toString(aResultId)).collect(Collectors.joining(", ", "(", ")")) +
						" and fk_repository = " + repoID;
				
				// Each row holds id, uuid and rev, in the order of the SELECT above, which the
				// indexes below rely on.
				List<List> rows = sqlBean.runSqlWithMultipleColumns(sql);
				
				// The id is cast to Long and rev to Integer, then widened to long. Ids with no
				// matching row are simply absent from the map and so from the result.
				for (List row : rows) {
					// the resulting map contains
					// UUID -> [list of IdAndRevision objects with id (the first column) and rev (the third column) values]
					revisionsByUuid
						.computeIfAbsent((String)row.get(1), uuid-> new ArrayList<>())
						.add(new IdAndRevision((Long)row.get(0), (Integer)row.get(2)));
				}
				
				// Advances by the full batch size; the `Math.min` above absorbs the overshoot on
				// the last batch.
				splitStart += batchSize;
			}
			
			// remove all but the highest rev values for each UUID in the map
			for (Map.Entry<String, List<IdAndRevision>> uuidRevisions : revisionsByUuid.entrySet()) {
				 // For uuid U with (id 4, rev 1) and (id 7, rev 3), the maximum is rev 3, so id 7
				 // is kept.
				 Optional<IdAndRevision> highest = uuidRevisions
					.getValue()
					.stream()
					.max(Comparator.comparingLong(revision -> revision.rev));
				 
				 // Ids come out in HashMap iteration order, not in the order the script returned
				 // them.
				 highest.ifPresent(revision -> noDuplicates.add(revision.id));
			}
			
			return noDuplicates;
		}
		else {
			// no duplicate removal for documents where multiple versions of the same UUID can be valid
			return allMatching;
		}
	}

}
