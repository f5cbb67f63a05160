package se.pelrabex.mt.web.beans.store;

import jakarta.persistence.Parameter;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Wraps an underlying Query object. The Query must handle repeated executions if the original
 * list of values is larger than the batch size.
 * 
 * In the JPQLQuery, use {@link #setBatchSize(int)} to set the max number of values per execution.
 * At this point, the execution is started with setting the parameters values and making the 
 * execution.
 * 
 */
public class JPQLQuery
{

	private final Query query;
	private int batchSize = 500;
	private Collection fullList;
	private Map<Parameter,Object> collectionParams;

	public <T> JPQLQuery(Query query)
	{
		this.query = query;
		// Records every parameter declared as a Collection with its current value, so those values
		// must be bound before this constructor runs.
		this.collectionParams = (Map) query.getParameters().stream()
				.filter(p -> Collection.class.isAssignableFrom(p.getParameterType()))
				.collect(Collectors.toMap(Function.identity(), p -> query.getParameterValue(p)));
		// Batching applies only when all collection parameters hold the same (equal) list. With
		// none, or several different lists, fullList stays null and the query runs once as given.
		long uniqueListCount = collectionParams.values().stream().distinct().count();
		if (uniqueListCount == 1) fullList = (Collection) collectionParams.values().iterator().next();
	}

	/**
	 * @param batchSize must be <= 1000
	 * @return this query
	 */
	public JPQLQuery setBatchSize(int batchSize)
	{
		// Rejected at construction of each batch size rather than during execution.
		if (batchSize > 1000) throw new IllegalArgumentException("Batch size > 1000 could "
				+ "fail in DBMS");
		this.batchSize = batchSize;
		return this;
	}

	/**
	 * Execute the query, feeding it from the collection parameters if the batch size \< the
	 * collection parameter.
	 * Only one unique collection is allowed. Note that the underlying Query must be constructed
	 * to handle that kind of execution
	 *
	 * @return JPQLResultSet with the aggregated result over all executions of the {@link
	 * jakarta.persistence.Query}
	 */
	public JPQLResultSet execute()
	{
		List allResults = new ArrayList();
		execute(query -> {
			allResults.addAll(query.getResultList());
		});
		return new JPQLResultSet(allResults);
	}

	/**
	 * Works like {@link #execute()} with the difference that executeUpdate is called for each
	 * invocation to the jpql-query
	 *
	 * @see Query#executeUpdate()
	 */
	public void executeUpdate()
	{
		execute(Query::executeUpdate);
	}

	/**
	 * Loops the queries or executes once (if no collectionParams) using those params from the
	 * collectionParams Call the queryHandler for each iteration in the loop
	 *
	 * @param queryHandler called with the query for each execution
	 * @see se.pelrabex.mt.web.beans.store.JPQLQuery#execute()
	 * @see se.pelrabex.mt.web.beans.store.JPQLQuery#executeUpdate()
	 */
	private void execute(Consumer<Query> queryHandler)
	{
		if (fullList == null)
		{
			queryHandler.accept(this.query);
		}
		else
		{
			// Batches are taken from a copy so the caller's list is not consumed.
			Collection all = new ArrayList(fullList);
			Collection subset;
			// For example, 1200 values with batch size 500 give executions with 500, 500 and 200
			// values. An empty list never runs the query, so execute() returns an empty result.
			while ((subset = removeBatch(all)).size() > 0)
			{
				for (Parameter p : collectionParams.keySet())
				{
					// Every collection parameter gets the same subset, keeping them aligned.
					this.query.setParameter(p, subset);
				}
				queryHandler.accept(this.query);
			}
		}
	}

	/**
	 * Removes the number of batchSize entries from the collection
	 *
	 * @param collection the collection to take entries from
	 * @return list containing the entries removed
	 */
	private List removeBatch(Collection collection)
	{
		List result = new ArrayList();
		Iterator it = collection.iterator();
		// The count is checked before hasNext(), so at most batchSize entries are taken.
		for (int count = 0; count++ < batchSize && it.hasNext();)
		{
			result.add(it.next());
			it.remove();
		}
		return result;
	}
}
