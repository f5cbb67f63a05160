/*
 * Gives access to the backend database. It reports which supported database product the data
 * source connects to, and it runs named queries with bound parameters, returning lists, single
 * results or JPQLResultSet wrappers.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.annotation.Resource;
import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import se.pelrabex.mt.backend.web.utils.JPQLResultSet;

@Stateless
public class JpaBean {
    
    private static final String MYSQL_NAME = "MySQL";
    private static final String SQLSERVER_NAME = "Microsoft SQL Server";
    
	public enum Dbms {
		MYSQL, SQL_SERVER;
	}
    
	@PersistenceContext(unitName = "mt-backend")
	private EntityManager em;

	@Resource(mappedName = "jdbc/mt-server")
	private DataSource dataSource;
	
	/**
	 * Opens a connection only to read the product name from its metadata, and try-with-resources
	 * closes it again. An unrecognised product throws IllegalStateException, and an SQLException
	 * is rethrown wrapped in a RuntimeException.
	 */
	public Dbms getDatabaseProvider() {
		try (final Connection conn = this.dataSource.getConnection()) {
			final String dbName = conn.getMetaData().getDatabaseProductName();
			final Dbms dbms;

			switch (dbName) {
				case MYSQL_NAME:
					dbms = Dbms.MYSQL;
					break;
				case SQLSERVER_NAME:
					dbms = Dbms.SQL_SERVER;
					break;
                default:
                    throw new IllegalStateException("Unknown dbms: " + dbName);
			}

			return dbms;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Get a list from a named query
	 */
	public <T> List<T> list(String queryName,Class<T> resultType, Map<String,Object> params) {
        // The resultType argument only fixes T; rows are returned as the query produces them,
        // through an unchecked conversion.
        final Query query = executeNamedQuery(queryName, params);
        return query.getResultList();
    }
    
    /**
	 * Get a single entity from a named query
	 */
	public <T> T singleEntity(String queryName,Class<T> resultType, Map<String,Object> params) {
        try {
            final Query query = executeNamedQuery(queryName, params);
            // A query with no row gives null instead of an exception, while more than one row
            // still raises NonUniqueResultException from getSingleResult.
            return (T) query.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }
    
    /**
	 * Get result set from a named query
	 */
	public JPQLResultSet resultSet(String queryName, Map<String,Object> params) {
        final Query query = executeNamedQuery(queryName, params);
        return new JPQLResultSet(query.getResultList());
    }

    /**
     * Get result set from a named native query
     */
    public JPQLResultSet nativeResultSet(String queryName, Map<Integer,Object> params) {
        final Query query = executeNamedNativeQuery(queryName, params);
        return new JPQLResultSet(query.getResultList());
    }
    
    /**
     * Each map entry is bound as a named parameter, so every name in the map must appear in the
     * query; an empty map binds nothing.
     */
    private Query executeNamedQuery(String queryName, Map<String, Object> params) {
        final Query query = em.createNamedQuery(queryName);
        params.forEach(query::setParameter);
        return query;
    }

    /**
     * Binds parameters by position, using the Integer keys as the positions.
     */
    private Query executeNamedNativeQuery(String queryName, Map<Integer, Object> params) {
        final Query query = em.createNamedQuery(queryName);
        params.forEach(query::setParameter);
        return query;
    }
    
}
