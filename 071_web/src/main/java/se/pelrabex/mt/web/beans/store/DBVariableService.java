/*
 * Reads, saves and deletes repository variables through the JPA EntityManager inherited from
 * AbstractDBService, turning each query row into a ValueMap of entity type VariableEntity. The
 * list methods run a named query, build one map per row with createVariable, key the maps by id,
 * then call collectTitles to attach per-language titles with a second query before returning the
 * values. Writes check getPrivileges for the repository first and stamp the repository's
 * last-modified date after changing a variable; removal also rewrites document XML that begins
 * with a reference to the variable.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VariableService;
import se.pelrabex.mt.web.beans.entities.ExternalDocEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocLanguageEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.VariableEntity;

public class DBVariableService extends AbstractDBService implements VariableService
{
	public DBVariableService(SessionContext ctx)
	{
		super(ctx);
	}
	
	@Override
	public List<ValueMap> getVariables(long repositoryID, String type)
	{
		List<ValueMap> valueMaps = new ArrayList<ValueMap>();
		// Keyed by variable id so collectTitles can find each map; the returned list follows
		// HashMap order, not the query's order, and a repeated id keeps only its last row.
		Map<Long,ValueMap> vmMap = new HashMap<Long,ValueMap>();
		Query query = null;
		// A null type lists every variable of the repository; otherwise only those whose type
		// equals the given string.
		if (type == null)
		{
			query = em.createNamedQuery("VariableService.listAll")
				.setParameter("repositoryID",repositoryID);
		}
		else
		{
			query = em.createNamedQuery("VariableService.listByType")
				.setParameter("repositoryID",repositoryID)
				.setParameter("type",type);
		}
		
		JPQLResultSet rs = new JPQLResultSet(query.getResultList());
		while (rs.nextRow())
		{
			ValueMap vm = createVariable(rs);
			vmMap.put(vm.getLong("id"), vm);
		}
		// Runs only after all rows are read, since it needs the full set of ids for its single
		// title query.
		collectTitles(vmMap);
		valueMaps.addAll(vmMap.values());
		return valueMaps;
	}

	@Override
	public List<ValueMap> getVariablesByIDs(List<Long> idList)
	{
		List<ValueMap> valueMaps = new ArrayList<ValueMap>();
		// An empty id list returns an empty list without running any query.
		if (!idList.isEmpty())
		{
			Map<Long,ValueMap> vmMap = new HashMap<Long,ValueMap>();
			Query query = em.createNamedQuery("VariableService.listByIds")
				.setParameter("idList",idList);
			
			JPQLResultSet rs = new JPQLResultSet(query.getResultList());
			while (rs.nextRow())
			{
				ValueMap vm = createVariable(rs);
				vmMap.put(vm.getLong("id"), vm);
			}
			collectTitles(vmMap);
			valueMaps.addAll(vmMap.values());
		}
		return valueMaps;
	}
	
	@Override
	public String getVariableValue(long repositoryID, String key)
	{
		List<String> results = em.createNamedQuery("VariableService.findByKey")
			.setParameter("repositoryID",repositoryID)
			.setParameter("key",key)
			.getResultList();
		// When several rows share the key only the first is returned; no match gives null.
		return results.isEmpty() ? null : results.get(0);
	}
	
	@Override
	public void removeVariables(List<Long> idList)
	{
		// Ids with no entity are skipped; the privilege check happens per found variable, so by
		// the time an AccessDeniedException is thrown the earlier ids in the list have already
		// been processed.
		for (long id : idList)
		{
			VariableEntity variable = em.find(VariableEntity.class,id);
			if (variable != null)
			{
				// A null privileges result counts as no access.
				if (getPrivileges(variable.getRepositoryID()) == null)
					throw new AccessDeniedException("User cannot remove variables in this repository");
				
				@SuppressWarnings("unchecked")
				List<ExternalDocEntity> docs = (List<ExternalDocEntity>)em.
					createQuery("select d from ExternalDocEntity d where d.repositoryID = :repo").
					setParameter("repo",variable.getRepositoryID()).getResultList();
				
				// Inline the variable's value in documents that start with a reference to it
				String key = "${" + variable.getKey() + "}";
				for (ExternalDocEntity doc : docs)
				{
					for (ExternalDocLanguageEntity lang : doc.getLanguages())
					{
						// String.replace swaps every occurrence in that language's XML, not only
						// the leading one, while texts that merely contain the reference elsewhere
						// are untouched; with key x and value 5, "${x} and ${x}" becomes "5 and 5"
						// but "a ${x}" stays as it is.
						if (lang.getXmlData().startsWith(key))
							lang.setXmlData(lang.getXmlData().replace(key,variable.getValue()));
					}
				}
				
				// The repository is looked up with the id read from the removed entity.
				em.remove(variable);
				RepositoryEntity rep = em.find(RepositoryEntity.class, variable.getRepositoryID());
				rep.setLastModifiedDate(new Date());
			}
		}
	}
	
	@Override
	public long saveVariable(ValueMap vm)
	{
		// Only FULL-style maps of entity type VariableEntity are accepted; a HEADER map or any
		// other entity type name is rejected before the database is touched.
		if (vm.getType() == ValueMap.Type.HEADER)
			throw new IllegalArgumentException("Cannot save a header value map");
		
		if (!"VariableEntity".equals(vm.getEntityTypeName()))
			throw new IllegalArgumentException("Not a variable value map, type is: \"" + vm.getEntityTypeName() + "\"");
		
		long repositoryID = vm.getLong("repositoryID");
		// Checked against the target repository named in the map; for an existing variable its
		// current repository is checked as well, so moving a variable between repositories needs
		// privileges in both.
		if (getPrivileges(repositoryID) == null)
			throw new AccessDeniedException("User cannot create variables in this repository");
		
		VariableEntity variable = null;
		long variableID = vm.getLong("id");
		// An id of 0 means a new variable; a nonzero id that finds nothing also falls through to
		// creating a new entity.
		if (variableID != 0)
			variable = em.find(VariableEntity.class, variableID);
		
		if (variable != null && getPrivileges(variable.getRepositoryID()) == null)
			throw new AccessDeniedException("User cannot edit variables in this repository");
		
		if (variable == null)
			variable = new VariableEntity();
		
		variable.setRepositoryID(vm.getLong("repositoryID"));
		variable.setKey(vm.getString("key"));
		variable.setValue(vm.getString("value"));
		variable.setType(vm.getString("type"));
		// A caller-supplied updatedLastModified wins, otherwise the current time is stored; the
		// historyEdited flag is set on every save.
		Date lastModified = vm.getDate("updatedLastModified");
		if (lastModified == null)
			lastModified = new Date();
		variable.setLastModified(lastModified);
		variable.setHistoryEdited(true);
		
		// Each language id and title pair is passed to setTitle; no call is made for languages
		// absent from the map, and a missing map leaves titles alone.
		Map<Long,String> titles = vm.getMap("languageMap");
		if (titles != null)
			for (Map.Entry<Long,String> entry : titles.entrySet())
				variable.setTitle(entry.getKey(), entry.getValue());
		
		// A variable found by em.find is already managed, so only a new entity needs persist;
		// changes to a managed one are written when the context flushes.
		if (!em.contains(variable))
			em.persist(variable);
		
		RepositoryEntity rep = em.find(RepositoryEntity.class, variable.getRepositoryID());
		rep.setLastModifiedDate(new Date());
			
		return variable.getId();
	}
	
	/**
	 * Reads columns strictly in the select order of the named queries: id, key, value, type, last
	 * modified, repository id, path, edited. Key, value and type become empty strings when null,
	 * while path may stay null.
	 */
	private ValueMap createVariable(JPQLResultSet rs)
	{
		ValueMap map = new ValueMap(ValueMap.Type.FULL,"VariableEntity");
		long variableID = rs.nextLong();
		map.putLong("id",variableID);
		map.putString("key",rs.nextStringNotNull());
		map.putString("value",rs.nextStringNotNull());
		map.putString("type",rs.nextStringNotNull());
		map.putDate("lastModified",rs.nextDate());
		map.putLong("repositoryID",rs.nextLong());
		map.putString("path", rs.nextString());
		map.putBoolean("edited", rs.nextBoolean());
		return map;
	}
	
	/**
	 * One listTitles query covers all ids; each row is variable id, title, language id and goes
	 * into that variable's languageMap, created on first use, so a variable without titles gets no
	 * languageMap entry.
	 */
	private void collectTitles(Map<Long,ValueMap> vmMap)
	{
		List<Long> idList = new ArrayList<Long>();
		for (ValueMap vm : vmMap.values())
			idList.add(vm.getLong("id"));
		
		if (!idList.isEmpty())
		{
			JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("VariableService.listTitles").
				setParameter("idList", idList).getResultList());
			while (rs.nextRow())
			{
				Long variableID = rs.nextLong();
				String title = rs.nextStringNotNull();
				Long langID = rs.nextLong();
				
				ValueMap vm = vmMap.get(variableID);
				@SuppressWarnings("unchecked")
				Map<Long,String> values = (Map<Long,String>)vm.getMap("languageMap");
				if (values == null)
				{
					values = new HashMap<Long,String>();
					vm.putMap("languageMap", values);
				}
				values.put(langID, title);
			}
		}
	}
}
