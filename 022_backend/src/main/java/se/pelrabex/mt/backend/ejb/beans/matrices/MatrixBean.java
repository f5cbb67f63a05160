/*
 * Stores matrix definitions as XML text in plugin-data rows of a repository and runs them against
 * a search space (a model context or a workspace). The create, update and delete methods check
 * repository access, build or rewrite the XML with a writer that is given the repository's
 * languages, and touch the repository's last-modified time; reads load the rows and parse each one
 * back into a DTO. Running a matrix executes an X list query and a Y list query and passes both
 * results, the matrix and this bean to MatrixResultBuilder. The public lookup methods fill the
 * nested collection classes from JPQL, native SQL or raw JDBC with temporary tables, always split
 * on model context versus workspace.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Resource;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixDto.MtbMatrixGrouping;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixResultDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixResultDto.ErrorMessage;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.JpaBean;
import se.pelrabex.mt.backend.ejb.beans.LastModifiedUpdater;
import se.pelrabex.mt.backend.ejb.beans.LoggingBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SqlUtils;
import se.pelrabex.mt.backend.ejb.beans.query.list.ListBean;
import se.pelrabex.mt.backend.ejb.beans.query.list.PredefinedColumn;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;
import se.pelrabex.mt.backend.utils.NumberUtils;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ListEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.web.java.rest.PageDto;

/**
 * Stateless session bean: it keeps no per-caller state between calls, so each method reloads what
 * it needs through the injected EntityManager or DataSource.
 */
@Stateless
public class MatrixBean
{
    /**
     * Written to the plugin column when a matrix is created, and used as the pluginUUID parameter
     * in every matrix query below, so it must stay the same or stored matrices stop being found.
     */
    private static final String MATRIX_PROVIDER = "19cb5362-246b-4e71-bf5f-1668ee14dfd4";
    /**
     * Together with the provider value and the repository, this key marks a plugin-data row as a
     * matrix; the queries embed it in the JPQL text as a literal instead of binding it as a
     * parameter.
     */
    private static final String MATRIX_KEY = "matrix";

    @Inject
    private Logger logger;

    @PersistenceContext(unitName = "mt-backend")
    private EntityManager em;

    @Inject
    private ListBean listBean;

    @Inject
    private RelationBean relationBean;

    @Inject
    private RepositoryBean repositoryBean;

    @Inject
    private LoggingBean loggingBean;

    @Inject
    private AccessBean accessBean;

    @Inject
    private JpaBean jpaBean;

    /**
     * Raw JDBC source used only by getObjectsWithRelation, where the temporary tables, the inserts
     * and the join must all run on one connection.
     */
    @Resource(mappedName = "jdbc/mt-server")
    private DataSource dataSource;

    /**
     * Create a new matrix. The UUID of the matrix is auto-created.
     */
    public MtbMatrixDto createMatrix(MtbMatrixDto dto, UUID repoUUID)
    {
        // Check access to repository
        if (!accessBean.isAllowedAccessTo(repoUUID)) {
            // The access check runs before the repository lookup, so a caller without access gets
            // a 403 without the repository being loaded.
            throw new ForbiddenException("Access to repository " + repoUUID + " denied.");
        }

        // Validate that the repository exists
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repoUUID);

        // Get languages
        Collection<LanguageEntity> languages = getLanguagesInRepo(repoUUID);

        // Generate a new UUID
        UUID matrixUuid = UUID.randomUUID();
        // Any UUID the caller sent is replaced; the same generated value goes into the DTO (and
        // therefore into the XML) and into the entity's uuid column, and is what the caller gets
        // back.
        dto.setUuid(InputField.provided(matrixUuid));

        // Set default groupings if not provided
        if (dto.getXQueryGrouping().isNotProvided()) {
            // A missing grouping is stored explicitly as NONE, so every newly created matrix
            // carries an X and a Y grouping value in its XML.
            dto.setXQueryGrouping(InputField.provided(MtbMatrixGrouping.NONE));
        }
        if (dto.getYQueryGrouping().isNotProvided()) {
            dto.setYQueryGrouping(InputField.provided(MtbMatrixGrouping.NONE));
        }

        // Convert to XML
        MatrixPluginDataXMLWriter writer = new MatrixPluginDataXMLWriter(languages);
        // The XML is serialized with the repository's current language list; this text is the only
        // stored form of the matrix and is what every read path later parses.
        String xmlContent = writer.toXml(dto);

        // Create entity
        PluginDataEntity pluginData = new PluginDataEntity();
        // Provider, key and repository are the three columns every matrix query filters on; a row
        // lacking any of them would not be returned by the repository-scoped matrix queries.
        pluginData.setPlugin(MATRIX_PROVIDER);
        pluginData.setKey(MATRIX_KEY);
        pluginData.setRepositoryEntity(repositoryEntity);
        pluginData.setTextContent(xmlContent);
        // The uuid column holds the same value as the UUID inside the XML.
        pluginData.setUuid(matrixUuid.toString());

        // Persist
        em.persist(pluginData);

        // Update repository last-modified
        LastModifiedUpdater.touchRepository(repositoryEntity, Instant.now());

        // Log
        loggingBean.logCreate(PluginDataEntity.class.getSimpleName(), matrixUuid.toString());

        // Returns the caller's DTO after it has been filled with the new UUID and default
        // groupings, not a copy re-read from the database.
        return dto;
    }

    /**
     * Update an existing matrix. Partial update: inputs only overwrite provided fields.
     */
    public MtbMatrixDto updateMatrix(MtbMatrixDto dto, UUID repoUUID, UUID matrixUuid)
    {
        // Check access to repository
        if (!accessBean.isAllowedAccessTo(repoUUID)) {
            // Same order as in create: access first, then repository validation, then the lookup
            // of the stored row.
            throw new ForbiddenException("Access to repository " + repoUUID + " denied.");
        }

        // Validate repository
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repoUUID);

        // Get languages
        Collection<LanguageEntity> languages = getLanguagesInRepo(repoUUID);

        // Find the existing plugin data entity
        PluginDataEntity targetEntity = findPluginDataByMatrixId(repoUUID, matrixUuid);

        // The lookup parses every matrix in the repository and matches the UUID held in the XML,
        // so a row whose XML fails to parse is treated as not found.
        if (targetEntity == null) {
            throw new NotFoundException("Matrix with UUID " + matrixUuid + " not found.");
        }

        // Parse existing matrix and merge with provided fields
        // Handle partial update: if input field is not provided, keep existing value
        MtbMatrixDto existingMatrix = findMatrix(repoUUID, matrixUuid);

        // Merge fields - only update if provided
        if (dto.getXList().isValueProvided()) {
            // Scalar fields are copied only when the input carries a value, so a field left unset
            // in the request keeps its stored value; for example, sending only hideEmpty=true
            // changes nothing else.
            existingMatrix.setXList(dto.getXList());
        }
        if (dto.getYList().isValueProvided()) {
            existingMatrix.setYList(dto.getYList());
        }
        if (dto.getXQueryGrouping().isValueProvided()) {
            existingMatrix.setXQueryGrouping(dto.getXQueryGrouping());
        }
        if (dto.getYQueryGrouping().isValueProvided()) {
            existingMatrix.setYQueryGrouping(dto.getYQueryGrouping());
        }
        if (dto.getHideEmpty().isValueProvided()) {
            existingMatrix.setHideEmpty(dto.getHideEmpty());
        }

        // Replace collections if provided
        if (dto.getTitles() != null) {
            // Collections are replaced as a whole when non-null, not merged entry by entry:
            // sending titles for one language drops the titles stored for all other languages.
            existingMatrix.setTitles(dto.getTitles());
        }
        if (dto.getXColors() != null) {
            existingMatrix.setXColors(dto.getXColors());
        }
        if (dto.getYColors() != null) {
            existingMatrix.setYColors(dto.getYColors());
        }
        if (dto.getRelations() != null) {
            existingMatrix.setRelations(dto.getRelations());
        }

        // Update XML content
        MatrixPluginDataXMLWriter writer = new MatrixPluginDataXMLWriter(languages);
        // The whole XML is regenerated from the merged DTO; its UUID came from the stored XML, so
        // the matrix identity is unchanged.
        String xmlContent = writer.toXml(existingMatrix);
        targetEntity.setTextContent(xmlContent);

        // Merge
        em.merge(targetEntity);

        // Update repository last-modified
        LastModifiedUpdater.touchRepository(repositoryEntity, Instant.now());

        // Log
        loggingBean.logUpdate(PluginDataEntity.class.getSimpleName(), matrixUuid.toString());

        // Returns the merged state, i.e. what was just written, not the partial input.
        return existingMatrix;
    }

    /**
     * Delete a matrix.
     */
    public void deleteMatrix(UUID repoUUID, UUID matrixUuid)
    {
        // Check access to repository
        if (!accessBean.isAllowedAccessTo(repoUUID)) {
            // Delete follows the same order as update: access check, repository validation,
            // lookup, then removal of the row and a last-modified touch.
            throw new ForbiddenException("Access to repository " + repoUUID + " denied.");
        }

        // Validate repository
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repoUUID);

        // Find the plugin data entity
        PluginDataEntity targetEntity = findPluginDataByMatrixId(repoUUID, matrixUuid);

        // A missing matrix yields NotFoundException before anything is removed or the repository
        // is touched.
        if (targetEntity == null) {
            throw new NotFoundException("Matrix with UUID " + matrixUuid + " not found.");
        }

        // Delete
        em.remove(targetEntity);

        // Update repository last-modified
        LastModifiedUpdater.touchRepository(repositoryEntity, Instant.now());

        // Log
        loggingBean.logDelete(PluginDataEntity.class.getSimpleName(), matrixUuid.toString());
    }

    /**
     * Helper method to find a PluginDataEntity by matrix UUID.
     * This method fetches all matrices and filters by UUID.
     *
     * @param repoUUID The repository UUID
     * @param matrixUuid The matrix UUID to find
     * @return The PluginDataEntity if found, null otherwise
     */
    private PluginDataEntity findPluginDataByMatrixId(UUID repoUUID, UUID matrixUuid)
    {
        // Fetch all matrix plugin data for this repo
        List<PluginDataEntity> allData = getAllMatrixPluginData(repoUUID);

        // Parse each matrix and filter by UUID
        MatrixPluginDataXMLParser parser = new MatrixPluginDataXMLParser(getLanguagesInRepo(repoUUID));

        // Rows are scanned in id order and the first row whose parsed UUID matches wins; a row
        // that fails to parse is logged at WARNING and skipped instead of aborting the search.
        for (PluginDataEntity pd : allData) {
            try {
                XMLEventReader xmlReader = getMatrixXML(pd);
                MtbMatrixDto dto = parser.createMatrixFromPluginDataXML(xmlReader);

                if (dto != null && dto.getUuid().isValueProvided()
                        && dto.getUuid().getValue().equals(matrixUuid)) {
                    // Found the matching entity
                    return pd;
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error parsing matrix XML during lookup", ex);
            }
        }

        // Null signals "no such matrix" to update and delete, which turn it into
        // NotFoundException.
        return null;
    }

    /**
     * Parses all matrices of the repository and keeps the first one whose UUID is set and equal to
     * the argument; returns null when none matches, which executeMatrix turns into an exception.
     */
    public MtbMatrixDto findMatrix(UUID repoUUID, UUID matrixUUID) {
        return getMatrices(repoUUID).stream()
                .filter(matrix -> matrix.getUuid().isValueProvided()
                        && matrix.getUuid().getValue().equals(matrixUUID))
                .findFirst()
                .orElse(null);
    }

    /**
     * Get all matrices for a repository.
     */
    public List<MtbMatrixDto> getMatrices(UUID repoUUID)
    {
        // Loads every matrix row of the repository in id order and parses all of them.
        return parseMatrices(repoUUID, getAllMatrixPluginData(repoUUID));
    }

    private List<MtbMatrixDto> parseMatrices(UUID repoUUID, List<PluginDataEntity> matrixPluginData) {
        // An empty input returns an immutable empty list without running the language query or
        // creating a parser.
        if (matrixPluginData.isEmpty()) {
            return List.of();
        }

        List<MtbMatrixDto> matrices = new ArrayList<>();

        // Parse each matrix's XML
        MatrixPluginDataXMLParser parser = new MatrixPluginDataXMLParser(getLanguagesInRepo(repoUUID));

        // One parser, built with the repository's languages, is reused for every row; each row
        // gets its own XML reader.
        for (PluginDataEntity pluginData : matrixPluginData) {
            try {
                XMLEventReader xmlReader = getMatrixXML(pluginData);
                MtbMatrixDto matrix = parser.createMatrixFromPluginDataXML(xmlReader);
                matrices.add(matrix);
            } catch (Exception ex) {
                // A row that fails to parse is logged with its raw XML and left out, so the
                // returned list can be shorter than the input; for example, 10 rows with one
                // broken entry give 9 matrices.
                logger.log(Level.SEVERE, "Failed to load matrix from plugin data: '"
                        + pluginData.getTextContent() + "'", ex);
            }
        }

        return matrices;
    }

    /**
     * Get a page of matrices for a repository.
     */
    public PageDto<MtbMatrixDto> getMatrices(UUID repoUUID, ResourceListParameters listParameters)
    {
        // 0 and 10 are the fallback values handed to the parsers for startAt and maxResults.
        int startAt = NumberUtils.parseNonNegativeInt(listParameters.getStartAt(), 0, "startAt");
        int maxResults = NumberUtils.parseMaxResults(listParameters.getMaxResults(), 10);

        // The total counts rows, not successfully parsed matrices, and is computed by a separate
        // query with the same filter; with 25 rows, startAt 20 and maxResults 10 the page holds at
        // most 5 entries while total stays 25.
        long total = countMatrixPluginData(repoUUID);
        // Paging happens in the database over the same id order as the full list, so consecutive
        // pages neither overlap nor skip rows while the data is unchanged.
        List<PluginDataEntity> pluginDataPage = getMatrixPluginDataPage(repoUUID, startAt, maxResults);

        List<MtbMatrixDto> pageData = parseMatrices(repoUUID, pluginDataPage);

        PageDto<MtbMatrixDto> page = new PageDto<>();
        page.setData(pageData);
        page.setTotal(total);
        page.setMaxResults(maxResults);
        page.setStartAt(startAt);
        return page;
    }

    /**
     * Execute a matrix and return the computed result.
     */
    public MtbMatrixResultDto executeMatrix(UUID matrixUUID,
            SearchSpace searchSpace,
            UUID languageUUID,
            UUID filterOnActiveModel)
    {
        // Load the matrix
        MtbMatrixDto matrix = findMatrix(searchSpace.getRepositoryUUID(), matrixUUID);
        // A missing matrix raises a plain RuntimeException, unlike update and delete, which raise
        // NotFoundException.
        if (matrix == null) {
            throw new RuntimeException(
                    "No matrix found with uuid '%s' in repository '%s'".formatted(
                            matrixUUID,
                            searchSpace.getRepositoryUUID()));
        }

        // The title in the requested language is used only in the error results below; it is null
        // when the matrix has no title for that language.
        String matrixTitle = matrix.getTitles().get(languageUUID);

        // Validate X-List
        if (matrix.getXList().isNotProvided()) {
            // A matrix without an X list is returned as a result object carrying an error, not
            // thrown, so the caller can show it together with the title.
            return MtbMatrixResultDto.withError(
                    ErrorMessage.INVALID_X_LIST,
                    matrixTitle);
        }

        // Validate Y-List
        if (matrix.getYList().isNotProvided()) {
            return MtbMatrixResultDto.withError(
                    ErrorMessage.INVALID_Y_LIST,
                    matrixTitle);
        }

        // Execute X-List query with appropriate grouping context
        List<MtbQueryContextType> xOverrideCtx = List.of();
        // The TITLE column is always requested; when the X grouping is set and is not NONE, the
        // USAGES column and a MODEL context override are added as well. A null grouping is handled
        // the same way as NONE here.
        List<String> xColumns = new ArrayList<>();
        xColumns.add(PredefinedColumn.TITLE.getId());
        MtbMatrixGrouping xGrouping = matrix.getXQueryGrouping().getValue();
        if (xGrouping != null && xGrouping != MtbMatrixGrouping.NONE) {
            xColumns.add(PredefinedColumn.USAGES.getId());
            xOverrideCtx = List.of(MtbQueryContextType.MODEL);
        }

        // Runs the X list in the caller's search space and language, optionally filtered on the
        // active model given by the last argument.
        MtbListResultDto xList = listBean.executeList(searchSpace,
                matrix.getXList().getValue(),
                xColumns,
                languageUUID,
                xOverrideCtx,
                filterOnActiveModel);
        // A null list result is reported as an invalid X list in the same way as a missing one.
        if (xList == null) {
            return MtbMatrixResultDto.withError(
                    ErrorMessage.INVALID_X_LIST,
                    matrixTitle);
        }

        // Execute Y-List query (may reuse X-List results if same list + same grouping)
        MtbListResultDto yList;
        MtbMatrixGrouping yGrouping = matrix.getYQueryGrouping().getValue();
        // The Y query can be skipped only when the list values are equal and the two groupings are
        // the same enum reference (null equals null); for example, the same list with NONE on both
        // axes runs one query that serves both axes.
        boolean sameList = matrix.getYList().getValue().equals(matrix.getXList().getValue());
        boolean sameGrouping = xGrouping == yGrouping;

        if (sameList && sameGrouping) {
            // Reuses the X result object itself, so both axes share the same rows and columns.
            yList = xList;
        } else {
            List<MtbQueryContextType> yOverrideCtx = List.of();
            List<String> yColumns = new ArrayList<>();
            yColumns.add(PredefinedColumn.TITLE.getId());
            if (yGrouping != null && yGrouping != MtbMatrixGrouping.NONE) {
                yColumns.add(PredefinedColumn.USAGES.getId());
                yOverrideCtx = List.of(MtbQueryContextType.MODEL);
            }

            yList = listBean.executeList(searchSpace,
                    matrix.getYList().getValue(),
                    yColumns,
                    languageUUID,
                    yOverrideCtx,
                    filterOnActiveModel);
        }
        // When the X result was reused it has already passed its own null check, so this check
        // only matters for a separately executed Y query.
        if (yList == null) {
            return MtbMatrixResultDto.withError(
                    ErrorMessage.INVALID_Y_LIST,
                    matrixTitle);
        }

        // Build matrix result
        MatrixResultBuilder builder = new MatrixResultBuilder(matrix,
                xList,
                yList,
                this,
                searchSpace,
                languageUUID);
        // The builder receives this bean in addition to the matrix, both list results, the search
        // space and the language.
        return builder.buildMatrix();
    }

    private XMLEventReader getMatrixXML(PluginDataEntity pluginData) throws XMLStreamException
    {
        // A new factory is made on each call, with DTD support and external entity resolution
        // switched off, so the stored XML is read only as given and no DTD or external entity is
        // fetched or expanded.
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Do not resolve DTDs or external entities
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // Reads straight from the row's text content; a malformed document surfaces as an
        // exception that the callers catch per row.
        return xmlInputFactory.createXMLEventReader(new StringReader(pluginData.getTextContent()));
    }

    /**
     * Repository is matched through its UUID string; the id order defines the order of getMatrices
     * and the first-match rule in the lookups.
     */
    private List<PluginDataEntity> getAllMatrixPluginData(UUID repoUUID) {
        return em.createQuery(
                        "select p from PluginDataEntity p "
                                + "where p.plugin = :pluginUUID "
                                + "and p.key = '" + MATRIX_KEY + "' "
                                + "and p.repositoryEntity.uuid = :repoUUID "
                                + "order by p.id",
                        PluginDataEntity.class)
                .setParameter("pluginUUID", MATRIX_PROVIDER)
                .setParameter("repoUUID", repoUUID.toString())
                .getResultList();
    }

    /**
     * Same filter and order as the full query, with offset and limit applied by JPA.
     */
    private List<PluginDataEntity> getMatrixPluginDataPage(UUID repoUUID, int startAt, int maxResults) {
        return em.createQuery(
                        "select p from PluginDataEntity p "
                                + "where p.plugin = :pluginUUID "
                                + "and p.key = '" + MATRIX_KEY + "' "
                                + "and p.repositoryEntity.uuid = :repoUUID "
                                + "order by p.id",
                        PluginDataEntity.class)
                .setParameter("pluginUUID", MATRIX_PROVIDER)
                .setParameter("repoUUID", repoUUID.toString())
                .setFirstResult(startAt)
                .setMaxResults(maxResults)
                .getResultList();
    }

    /**
     * Counts with the same filter as the list queries, without ordering, so it matches the number
     * of rows the page query can reach.
     */
    private long countMatrixPluginData(UUID repoUUID) {
        return em.createQuery(
                        "select count(p) from PluginDataEntity p "
                                + "where p.plugin = :pluginUUID "
                                + "and p.key = '" + MATRIX_KEY + "' "
                                + "and p.repositoryEntity.uuid = :repoUUID",
                        Long.class)
                .setParameter("pluginUUID", MATRIX_PROVIDER)
                .setParameter("repoUUID", repoUUID.toString())
                .getSingleResult();
    }

    /**
     * Looks a matrix up by numeric repository id and the entity's uuid column instead of parsing
     * XML; returns the first match or null.
     */
    private PluginDataEntity getMatrixPluginData(long repoId, UUID matrixUUID) {
        List<PluginDataEntity> pluginData = em.createQuery(
                        "select p from PluginDataEntity p "
                                + "where p.plugin = :pluginUUID "
                                + "and p.key = '" + MATRIX_KEY + "' "
                                + "and p.repositoryID = :repoId "
                                + "and p.uuid = :matrixUUID")
                .setParameter("pluginUUID", MATRIX_PROVIDER)
                .setParameter("repoId", repoId)
                .setParameter("matrixUUID", matrixUUID.toString())
                .getResultList();
        return pluginData.isEmpty() ? null : pluginData.get(0);
    }

    /**
     * Untyped query, so the raw result list is returned as LanguageEntity; the same
     * repository-UUID filter as the matrix queries is used.
     */
    private List<LanguageEntity> getLanguagesInRepo(UUID repoUUID)
    {
        return em.createQuery(
                        "select l from LanguageEntity l WHERE l.repositoryEntity.uuid = :repoUUID")
                .setParameter("repoUUID", repoUUID.toString())
                .getResultList();
    }

    /**
     * The SQL text blocks below contain line breaks and are used as format strings, which this
     * check flags; inside SQL those line breaks are only whitespace.
     */
    @SuppressFBWarnings("VA_FORMAT_STRING_USES_NEWLINE")
    public RelationsCollection getObjectsWithRelation(SearchSpace searchSpace,
            String edgeType,
            Set<UUID> symbols)
    {
        // Resources close in reverse order: the temporary tables are dropped first, while the
        // connection is still open, then the connection is closed. Temporary tables are visible
        // only to the session that created them, so creating, filling and querying must share this
        // connection.
        try (Connection conn = dataSource.getConnection();
                TempSymbolTable tempSymbolTable = new TempSymbolTable(conn, jpaBean)) {
            // The same UUID set goes into both tables, and each relation endpoint is joined to its
            // own table, so only edges with both ends in the set are returned. MySQL cannot open
            // one temporary table twice in a single query, so the set is loaded into two tables.
            // An empty set yields empty tables and an empty result.
            tempSymbolTable.createTables(symbols);

            String sql;
            // In a model context the models come from model_context_entry rows of that context; in
            // a workspace they come from snapshot_model rows of that snapshot. Both queries return
            // from symbol, to symbol and model UUIDs.
            if (searchSpace.isModelContext()) {
                // Case: Model Context
                sql = """
                        SELECT from_symbol.uuid, to_symbol.uuid, model.uuid
                        FROM model_context_entry AS mce
                        JOIN model ON model.model_id = mce.fk_model
                        JOIN edge ON edge.fk_model = model.model_id
                        JOIN vertex AS from_vertex ON from_vertex.id = edge.from_vertex
                        JOIN vertex AS to_vertex ON to_vertex.id = edge.to_vertex
                        JOIN symbol AS from_symbol ON from_symbol.id = from_vertex.fk_symbol
                        JOIN symbol AS to_symbol ON to_symbol.id = to_vertex.fk_symbol
                        JOIN %s AS temp_symbol_1 ON temp_symbol_1.uuid = from_symbol.uuid
                        JOIN %s AS temp_symbol_2 ON temp_symbol_2.uuid = to_symbol.uuid
                        WHERE edge.edge_type = ? AND mce.fk_context = ?
                """.formatted(tempSymbolTable.getTable1Name(), tempSymbolTable.getTable2Name());
            } else {
                // Case: Workspace
                sql = """
                        SELECT from_symbol.uuid, to_symbol.uuid, sm.model_uuid
                        FROM snapshot
                        JOIN snapshot_model AS sm ON sm.fk_snapshot = snapshot.id
                        JOIN edge ON edge.fk_model = sm.fk_model
                        JOIN vertex AS from_vertex ON from_vertex.id = edge.from_vertex
                        JOIN vertex AS to_vertex ON to_vertex.id = edge.to_vertex
                        JOIN symbol AS from_symbol ON from_symbol.id = from_vertex.fk_symbol
                        JOIN symbol AS to_symbol ON to_symbol.id = to_vertex.fk_symbol
                        JOIN %s AS temp_symbol_1 ON temp_symbol_1.uuid = from_symbol.uuid
                        JOIN %s AS temp_symbol_2 ON temp_symbol_2.uuid = to_symbol.uuid
                        WHERE edge.edge_type = ? AND snapshot.id = ?
                """.formatted(tempSymbolTable.getTable1Name(), tempSymbolTable.getTable2Name());
            }

            // Only the edge type and the context or workspace id are bound; the table names are
            // formatted into the text because identifiers cannot be bound as parameters.
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, edgeType);
                ps.setLong(2, searchSpace.isModelContext() ? searchSpace.getModelContextId()
                        : searchSpace
                        .getWorkspaceId());

                RelationsCollection result = new RelationsCollection();
                try (ResultSet rs = ps.executeQuery()) {
                    // Each row adds one (to symbol, model) ending under its from symbol; duplicate
                    // rows collapse because endings are kept in a set.
                    while (rs.next()) {
                        UUID fromUUID = UUID.fromString(rs.getString(1));
                        UUID toUUID = UUID.fromString(rs.getString(2));
                        UUID modelUUID = UUID.fromString(rs.getString(3));
                        result.addRelation(fromUUID, toUUID, modelUUID);
                    }
                }
                return result;
            }
        } catch (Exception e) {
            // Any failure, SQL or UUID parsing, is logged and rethrown unchecked; by this point
            // the try-with-resources has already dropped the tables and closed the connection.
            logger.log(Level.SEVERE, getClass().getSimpleName(), e);
            throw new RuntimeException(e);
        }
    }

    public UsedInCollection getUsedIn(SearchSpace searchSpace, Collection<UUID> symbols)
    {
        // The symbols only gate this early return; the queries below are not limited to them and
        // return every distinct (model, symbol) pair of vertices in the search space.
        if (symbols.isEmpty()) {
            return new UsedInCollection();
        }

        List<Object[]> queryResults;
        if (searchSpace.isModelContext()) {
            // Case: Model Context
            String sql = """
                        select distinct m.uuid, s.uuid from vertex v
                        inner join symbol s on v.fk_symbol = s.id
                        inner join model m on v.fk_model = m.model_id
                        where
                        m.model_id IN (select fk_model from model_context_entry mce where mce.fk_context = ?)
                    """;

            // Native SQL with a positional parameter bound to the model context id; the workspace
            // branch binds the snapshot id instead.
            queryResults = em.createNativeQuery(sql)
                    .setParameter(1, searchSpace.getModelContextId())
                    .getResultList();
        } else {
            // Case: workspace
            String sql = """
                        select distinct m.uuid, s.uuid from vertex v
                        inner join symbol s on v.fk_symbol = s.id
                        inner join model m on v.fk_model = m.model_id
                        where
                        m.model_id IN (select fk_model from snapshot_model ms where ms.fk_snapshot = ?)
                    """;

            queryResults = em.createNativeQuery(sql)
                    .setParameter(1, searchSpace.getWorkspaceId())
                    .getResultList();
        }

        UsedInCollection result = new UsedInCollection();
        for (Object queryResult : queryResults) {
            // Column 0 is the model UUID and column 1 the symbol UUID, both read as strings;
            // distinct in the SQL keeps each pair once.
            var row = (Object[]) queryResult;
            UUID model = UUID.fromString((String) row[0]);
            UUID symbol = UUID.fromString((String) row[1]);
            result.addSymbolToModel(symbol, model);
        }
        return result;
    }

    public UsedDocumentsCollection getUsedDocuments(SearchSpace searchSpace,
            Set<UUID> models,
            Set<UUID> symbols)
    {
        // Each half below runs only when its own set is non-empty, so no query is built with an
        // empty IN list.
        if (models.isEmpty() && symbols.isEmpty()) {
            return new UsedDocumentsCollection();
        }

        UsedDocumentsCollection result = new UsedDocumentsCollection();

        if (!models.isEmpty()) {
            Query query;
            if (searchSpace.isModelContext()) {
                // Case: model context
                String jpql = """
                        select m.uuid, ol.sourceId, ol.docId
                        from ModelContextEntity mce
                        join mce.models m
                        join ExternalDocLinkEntity ol on ol.modelEntity = m
                        where mce.id = :modelContextId and m.uuid in :modelUUIDs
                        """;
                // The query object is built once with the context or workspace id bound, and only
                // the UUID list parameter is rebound for each batch.
                query = em.createQuery(jpql).setParameter("modelContextId",
                        searchSpace.getModelContextId());
            } else {
                // Case: workspace
                String jpql = """
                        select m.uuid, ol.sourceId, ol.docId
                        from ExternalDocLinkEntity ol
                        join ol.modelEntity m
                        join m.snapshots sn
                        where sn.id = :workspaceId and m.uuid in :modelUUIDs
                        """;
                query = em.createQuery(jpql).setParameter("workspaceId", searchSpace.getWorkspaceId());
            }

            // UUIDs are passed as strings in batches from SqlUtils.batch; results of all batches
            // accumulate in one collection, and overlapping rows collapse because documents are
            // kept in sets.
            for (List<String> modelUUIDs : SqlUtils.batch(
                    models.stream().map(UUID::toString))) {
                //noinspection unchecked
                List<Object[]> queryResults = query
                        .setParameter("modelUUIDs", modelUUIDs)
                        .getResultList();

                for (var row : queryResults) {
                    UUID model = UUID.fromString((String) row[0]);
                    String sourceId = (String) row[1];
                    String docId = (String) row[2];
                    // The document id is stored as the pair of source id and doc id under the
                    // model UUID from the row.
                    result.addDocumentToModel(sourceId, docId, model);
                }
            }
        }

        if (!symbols.isEmpty()) {
            Query query;
            if (searchSpace.isModelContext()) {
                // Case: model context
                String jpql = """
                        select s.uuid, ol.sourceId, ol.docId
                        from ModelContextEntity mce
                        join mce.models m
                        join m.vertexEntities v
                        join v.symbolEntity s
                        join ExternalDocLinkEntity ol on ol.symbolEntity = s
                        where s.uuid in :symbolUUIDs and mce.id = :modelContextId
                        """;
                // Symbols in a model context are reached through the context's models and their
                // vertices, so a symbol counts only if a vertex of one of those models uses it.
                query = em.createQuery(jpql).setParameter("modelContextId",
                        searchSpace.getModelContextId());
            } else {
                // Case: workspace
                String jpql = """
                        select sy.uuid, ol.sourceId, ol.docId
                        from ChartModelEntity m
                        join m.snapshots sn
                        join m.vertexEntities v
                        join v.symbolEntity sy
                        join ExternalDocLinkEntity ol on ol.symbolEntity = sy
                        where sn.id = :workspaceId and sy.uuid in :symbolUUIDs
                        """;
                query = em.createQuery(jpql).setParameter("workspaceId", searchSpace.getWorkspaceId());
            }

            // Same batching as for models, with only the symbol UUID list rebound for each batch.
            for (List<String> symbolUUIDs : SqlUtils.batch(
                    symbols.stream().map(UUID::toString))) {
                //noinspection unchecked
                List<Object[]> queryResults = query
                        .setParameter("symbolUUIDs", symbolUUIDs)
                        .getResultList();

                for (var row : queryResults) {
                    UUID symbol = UUID.fromString((String) row[0]);
                    String sourceId = (String) row[1];
                    String docId = (String) row[2];
                    // Stored in the symbol map, keyed by the symbol UUID from column 0 of the row.
                    result.addDocumentToSymbol(sourceId, docId, symbol);
                }
            }
        }

        return result;
    }

    public CustomRelationCollection getCustomRelations(UUID customRelationUUID,
            SearchSpace searchSpace,
            Set<UUID> models,
            Set<UUID> symbols)
    {
        // The relation's script decides the result type and is run batched; the result maps a
        // database id on the source side to a list of target ids.
        ListEntity list = relationBean.findRelation(searchSpace.getRepositoryUUID(),
                customRelationUUID);
        RelationBean.RelationResultType type = relationBean
                .getResultType(list.getScript());
        CustomRelationCollection customRelations = new CustomRelationCollection(type);

        if (type == RelationBean.RelationResultType.SYMBOL) {
            // Symbol -> Symbol
            Map<Long, List<Long>> relationsSymbolIDToSymbolIDs = relationBean.executeBatched(
                    searchSpace,
                    list.getScript());
            // Ids are turned into UUIDs only for the given symbols present in the search space, so
            // matches whose ids are not in this map are silently dropped.
            Map<Long, UUID> symbolIDToUUID = getSymbolUUIDs(symbols, searchSpace);

            for (var customRelationMatch : relationsSymbolIDToSymbolIDs.entrySet()) {
                Long fromSymbolID = customRelationMatch.getKey();
                // A null source id means the targets relate to everything: each known target is
                // put in the wildcard set instead of being paired with one source.
                if (fromSymbolID != null) {
                    UUID fromSymbol = symbolIDToUUID.get(fromSymbolID);
                    if (fromSymbol != null) {
                        for (long toSymbolId : customRelationMatch.getValue()) {
                            UUID toSymbol = symbolIDToUUID.get(toSymbolId);
                            if (toSymbol != null) {
                                // Stored in both directions by the collection, so later lookups do
                                // not depend on argument order.
                                customRelations.addCustomRelationBetween(fromSymbol, toSymbol);
                            }
                        }
                    }
                } else {
                    // null as source => related to everything
                    for (long symbolId : customRelationMatch.getValue()) {
                        UUID symbol = symbolIDToUUID.get(symbolId);
                        if (symbol != null) {
                            customRelations.addCustomRelationAll(symbol);
                        }
                    }
                }
            }
        } else if (type == RelationBean.RelationResultType.MODEL) {
            // Symbol -> Model
            Map<Long, List<Long>> relationsSymbolIDToModelIDs = relationBean.executeBatched(
                    searchSpace,
                    list.getScript());
            // Model ids are resolved the same way from the given models, limited to the search
            // space.
            Map<Long, UUID> symbolIDToUUID = getSymbolUUIDs(symbols, searchSpace);
            Map<Long, UUID> modelIDToUUID = getModelUUIDs(models, searchSpace);

            for (var customRelationMatch : relationsSymbolIDToModelIDs.entrySet()) {
                // Looking up a null key yields null here, so unlike the symbol case a null source
                // is ignored rather than treated as a wildcard.
                UUID fromSymbol = symbolIDToUUID.get(customRelationMatch.getKey());
                if (fromSymbol != null) {
                    for (long toModelId : customRelationMatch.getValue()) {
                        UUID toModel = modelIDToUUID.get(toModelId);
                        if (toModel != null) {
                            customRelations.addCustomRelationBetween(fromSymbol, toModel);
                        }
                    }
                }
            }
        } else {
            // Any other result type leaves the collection empty but still carrying that type.
            logger.warning("Creating " + getClass().getSimpleName() + " for custom relation with return type "
                    + type + ", which is not implemented.");
        }

        return customRelations;
    }

    /**
     * Builds a map from model database id to model UUID, limited to the given models that are in
     * the search space.
     */
    private Map<Long, UUID> getModelUUIDs(Set<UUID> models, SearchSpace searchSpace)
    {
        Map<Long, UUID> result = new HashMap<>();

        Query query;
        if (searchSpace.isModelContext()) {
            // Case: model context
            String jpql = """
                    select m.id, m.uuid from ModelContextEntity mce
                    join mce.models m
                    where m.uuid in :modelUUIDs and mce.id = :modelContextId
                    """;
            query = em.createQuery(jpql).setParameter("modelContextId",
                    searchSpace.getModelContextId());
        } else {
            // Case: workspace
            String jpql = """
                    select m.id, m.uuid from ChartModelEntity m
                    join m.snapshots sn
                    where m.uuid in :modelUUIDs and sn.id = :workspaceId
                    """;
            query = em.createQuery(jpql).setParameter("workspaceId", searchSpace.getWorkspaceId());
        }

        for (List<String> modelUUIDs : SqlUtils.batch(
                models.stream().map(UUID::toString))) {
            //noinspection unchecked
            List<Object[]> queryResults = query
                    .setParameter("modelUUIDs", modelUUIDs)
                    .getResultList();

            for (var row : queryResults) {
                // The id column arrives boxed and is unboxed with the cast; column 1 is the model
                // UUID as a string.
                long modelId = (long) row[0];
                UUID symbol = UUID.fromString((String) row[1]);
                result.put(modelId, symbol);
            }
        }

        return result;
    }

    /**
     * Builds a map from symbol database id to symbol UUID, limited to the given symbols that occur
     * in a model of the search space.
     */
    private Map<Long, UUID> getSymbolUUIDs(Set<UUID> symbols, SearchSpace searchSpace)
    {
        Map<Long, UUID> result = new HashMap<>();

        Query query;
        if (searchSpace.isModelContext()) {
            // Case: model context
            String jpql = """
                    select s.id, s.uuid from ModelContextEntity mce
                    join mce.models m
                    join m.vertexEntities v
                    join v.symbolEntity s
                    where s.uuid in :symbolUUIDs and mce.id = :modelContextId
                    """;
            query = em.createQuery(jpql).setParameter("modelContextId",
                    searchSpace.getModelContextId());
        } else {
            // Case: workspace
            String jpql = """
                    select sy.id, sy.uuid from ChartModelEntity m
                    join m.snapshots sn
                    join m.vertexEntities v
                    join v.symbolEntity sy
                    where sy.uuid in :symbolUUIDs and sn.id = :workspaceId
                    """;
            query = em.createQuery(jpql).setParameter("workspaceId", searchSpace.getWorkspaceId());
        }

        for (List<String> symbolUUIDs : SqlUtils.batch(
                symbols.stream().map(UUID::toString))) {
            //noinspection unchecked
            List<Object[]> queryResults = query
                    .setParameter("symbolUUIDs", symbolUUIDs)
                    .getResultList();

            for (var row : queryResults) {
                long symbolId = (long) row[0];
                UUID symbol = UUID.fromString((String) row[1]);
                // A symbol used in several models comes back once per vertex, so the same id is
                // put again with the same UUID.
                result.put(symbolId, symbol);
            }
        }

        return result;
    }

    /**
     * Relation index keyed by from symbol; each ending records the target and the model in which
     * the edge exists.
     */
    public static class RelationsCollection
    {
        private record RelationEnding(UUID toSymbolUUID, UUID modelUUID) {
        }

        private final Map<UUID, Set<RelationEnding>> relations = new HashMap<>();

        public boolean containsRelationBetween(UUID fromSymbol, UUID toSymbol)
        {
            // Direction-sensitive: an edge A→B makes (A, B) true in any model but leaves (B, A)
            // false.
            return relations.getOrDefault(fromSymbol, Set.of())
                    .stream().anyMatch(ending -> ending.toSymbolUUID.equals(toSymbol));
        }

        public boolean containsRelationBetween(UUID fromSymbol, UUID toSymbol, UUID inModel)
        {
            RelationEnding relationEnding = new RelationEnding(toSymbol, inModel);
            // Exact match on target and model through record equality, so the same edge in a
            // different model does not count.
            return relations.getOrDefault(fromSymbol, Set.of()).contains(relationEnding);
        }

        /**
         * Private, so only the enclosing bean can fill the collection; callers outside it can only
         * query.
         */
        private void addRelation(UUID fromObjectUUID, UUID toObjectUUID, UUID modelUUID)
        {
            RelationEnding relationEnding = new RelationEnding(toObjectUUID, modelUUID);
            relations.computeIfAbsent(fromObjectUUID, k -> new HashSet<>()).add(relationEnding);
        }
    }

    /**
     * Map containing models to symbols used inside the model.
     */
    public static class UsedInCollection
    {
        private final Map<UUID, Set<UUID>> modelToSymbols = new HashMap<>();

        public boolean isSymbolInModel(UUID symbolUUID, UUID modelUUID)
        {
            // A model that was never added answers false for every symbol.
            return modelToSymbols.getOrDefault(modelUUID, Set.of()).contains(symbolUUID);
        }

        private void addSymbolToModel(UUID symbolUUID, UUID modelUUID)
        {
            modelToSymbols.computeIfAbsent(modelUUID, k -> new HashSet<>()).add(symbolUUID);
        }
    }

    /**
     * Map containing links from models and symbols to documents
     */
    public static class UsedDocumentsCollection
    {
        /**
         * Documents linked to models and documents linked to symbols are kept apart, so the same
         * UUID in each map does not mix the two kinds.
         */
        private final Map<UUID, Set<MtbDocumentIdDto>> modelDocuments = new HashMap<>();
        private final Map<UUID, Set<MtbDocumentIdDto>> symbolDocuments = new HashMap<>();

        public boolean isDocumentConnectedToModel(MtbDocumentIdDto docId, UUID modelUUID)
        {
            // Lookup relies on equality of the document id DTO; an unknown model answers false.
            return modelDocuments.getOrDefault(modelUUID, Set.of()).contains(docId);
        }

        public boolean isDocumentConnectedToSymbol(MtbDocumentIdDto docId, UUID symbolUUID)
        {
            return symbolDocuments.getOrDefault(symbolUUID, Set.of()).contains(docId);
        }

        private void addDocumentToModel(String sourceId, String docId, UUID model)
        {
            modelDocuments.computeIfAbsent(model, k -> new HashSet<>()).add(
                    new MtbDocumentIdDto(sourceId, docId));
        }

        private void addDocumentToSymbol(String sourceId, String docId, UUID model)
        {
            // Symbol-side counterpart of addDocumentToModel, keyed by the UUID passed as the third
            // argument.
            symbolDocuments.computeIfAbsent(model, k -> new HashSet<>()).add(
                    new MtbDocumentIdDto(sourceId, docId));
        }
    }

    /**
     * Helper class to communicate customRelation values.
     */
    public static class CustomRelationCollection
    {
        private final RelationBean.RelationResultType type;
        private final Map<UUID, Set<UUID>> relationByUUID = new HashMap<>();
        /**
         * Ids in this set are related to every other id, as produced by a null source in the
         * symbol relation results.
         */
        private final Set<UUID> wildcard = new HashSet<>();

        public CustomRelationCollection(RelationBean.RelationResultType type)
        {
            this.type = type;
        }

        public RelationBean.RelationResultType getCustomRelationType()
        {
            return type;
        }

        public boolean hasRelation(UUID id1, UUID id2)
        {
            // Symmetric and wildcard-aware: after addBetween(A, B) both (A, B) and (B, A) are
            // true, and a wildcard W makes (W, X) and (X, W) true for any X.
            return wildcard.contains(id1) || wildcard.contains(id2)
                    || relationByUUID.getOrDefault(id1, Set.of()).contains(id2);
        }

        private void addCustomRelationAll(UUID id)
        {
            wildcard.add(id);
        }

        private void addCustomRelationBetween(UUID fromId, UUID toId)
        {
            // Both directions are recorded so hasRelation needs only one map lookup whichever id
            // comes first.
            relationByUUID.computeIfAbsent(fromId, k -> new HashSet<>()).add(toId);
            relationByUUID.computeIfAbsent(toId, k -> new HashSet<>()).add(fromId);
        }
    }

    /**
     * Helper class to manage temporary tables for storing symbol UUIDs.
     */
    private static class TempSymbolTable implements AutoCloseable
    {
        /**
         * The connection is borrowed, not owned: close drops the tables but leaves the connection
         * open for its owner to close.
         */
        private final Connection conn;
        private final String table1Name;
        private final String table2Name;
        private final String insertSql1;
        private final String insertSql2;
        private final String createSql1;
        private final String createSql2;
        private final String dropSql1;
        private final String dropSql2;

        public TempSymbolTable(Connection conn, JpaBean jpaBean) {
            this.conn = conn;
            // Table names and DDL depend on the database; SQL Server makes a name starting with #
            // a session-local temporary table, while MySQL uses CREATE TEMPORARY TABLE.
            switch (jpaBean.getDatabaseProvider()) {
            case MYSQL:
                table1Name = "temp_symbol_uuids1";
                table2Name = "temp_symbol_uuids2";
                insertSql1 = String.format("INSERT INTO %s (uuid) VALUES (?)", table1Name);
                insertSql2 = String.format("INSERT INTO %s (uuid) VALUES (?)", table2Name);
                createSql1 = String.format(
                        "CREATE TEMPORARY TABLE %s (uuid VARCHAR(36) PRIMARY KEY)",
                        table1Name);
                createSql2 = String.format(
                        "CREATE TEMPORARY TABLE %s (uuid VARCHAR(36) PRIMARY KEY)",
                        table2Name);
                dropSql1 = String.format("DROP TABLE IF EXISTS %s", table1Name);
                dropSql2 = String.format("DROP TABLE IF EXISTS %s", table2Name);
                break;
            case SQL_SERVER:
                table1Name = "#temp_symbol_uuids1";
                table2Name = "#temp_symbol_uuids2";
                insertSql1 = String.format("INSERT INTO %s (uuid) VALUES (?)", table1Name);
                insertSql2 = String.format("INSERT INTO %s (uuid) VALUES (?)", table2Name);
                createSql1 = String.format(
                        "CREATE TABLE %s (uuid VARCHAR(36) PRIMARY KEY)",
                        table1Name);
                createSql2 = String.format(
                        "CREATE TABLE %s (uuid VARCHAR(36) PRIMARY KEY)",
                        table2Name);
                dropSql1 = String.format("DROP TABLE IF EXISTS %s", table1Name);
                dropSql2 = String.format("DROP TABLE IF EXISTS %s", table2Name);
                break;
            default:
                // Other providers fail here, before any table exists; the enclosing
                // try-with-resources still closes the connection.
                throw new IllegalStateException("Unexpected value: " + jpaBean.getDatabaseProvider());
            }
        }

        public void createTables(Set<UUID> symbolUUIDs) throws SQLException
        {
            // Create temporary tables
            try (Statement statement = conn.createStatement()) {
                // Both tables are created before any insert; if the second create fails, close
                // still runs and drops whatever exists.
                statement.execute(createSql1);
                statement.execute(createSql2);

                // Insert symbol UUIDs into temporary tables
                try (PreparedStatement ps1 = conn.prepareStatement(insertSql1);
                        PreparedStatement ps2 = conn.prepareStatement(insertSql2)) {
                    // Each batch is added to both statements in the same order and executed on
                    // both, so the two tables always hold the same UUIDs.
                    for (List<String> symbolsBatch : SqlUtils.batch(symbolUUIDs.stream().map(UUID::toString))) {
                        for (String uuid : symbolsBatch) {
                            ps1.setString(1, uuid);
                            ps1.addBatch();

                            ps2.setString(1, uuid);
                            ps2.addBatch();
                        }
                        ps1.executeBatch();
                        ps2.executeBatch();
                    }
                }
            }
        }

        private void removeTempSymbolTables() throws SQLException
        {
            try (Statement statement = conn.createStatement()) {
                // IF EXISTS lets the drop succeed even when creation failed partway, so close does
                // not add a second error.
                statement.execute(dropSql1);
                statement.execute(dropSql2);
            }
        }

        public String getTable1Name()
        {
            return table1Name;
        }

        public String getTable2Name()
        {
            return table2Name;
        }

        @Override
        public void close() throws Exception
        {
            // Close only drops the tables, which is why it must run before the connection is
            // closed, as the declaration order above ensures.
            removeTempSymbolTables();
        }
    }
}
