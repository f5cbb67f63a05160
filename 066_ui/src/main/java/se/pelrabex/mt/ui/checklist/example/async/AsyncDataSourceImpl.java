/*
 * Supplies the checklist with an in-memory list of generated items sorted by last name. It answers
 * ID, selection, lookup and filter queries from that list, and the ID load sleeps to imitate a
 * slow backend.
 */
package se.pelrabex.mt.ui.checklist.example.async;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;

class AsyncDataSourceImpl implements UIChecklistDataSource<Long, DAOImpl> {

	private static final Duration DELAY_LOAD_ALL_IDS = Duration.ofSeconds(1);

	private static final Duration DELAY_LOAD_SELECTED_IDS = Duration.ofSeconds(0);

	private static final Duration DELAY_LOAD_ITEM = Duration.ofSeconds(0);

	/**
	 * Kept in last-name order after construction; every query reads from this list and none
	 * changes it.
	 */
	private final List<DAOImpl> items = new ArrayList<>();

	public AsyncDataSourceImpl(int size) {

		for (int i = 0; i < size; i++) {
			items.add(new DAOImpl(i));
		}

		items.sort(Comparator.comparing(DAOImpl::getLastName));
	}

	@Override
	public List<Long> loadAllIDs() throws Exception {
		// Blocks the calling thread for one second; the other two delays are zero.
		Thread.sleep(DELAY_LOAD_ALL_IDS.toMillis());
		return items.stream().map(DAOImpl::getID).collect(Collectors.toList());
	}

	@Override
	public Set<Long> loadSelectedIDs() throws Exception {
		Thread.sleep(DELAY_LOAD_SELECTED_IDS.toMillis());

		int count = Math.round(items.size() * 0.1f);

		Set<Long> ids = new HashSet<Long>();
		// Only the first item in last-name order starts out selected.
		ids.add(items.get(0).getID());

		return ids;
	}

	@Override
	public List<DAOImpl> loadItemsFromIDs(List<Long> ids) throws Exception {
		// Rebuilt on each call. Collectors.toMap throws IllegalStateException if two items share
		// an ID; IDs not in the list become null entries, and the result keeps the input order.
		Map<Long, DAOImpl> map =
				items.stream().collect(Collectors.toMap(DAOImpl::getID, Function.identity()));
		return ids.stream().map(map::get).collect(Collectors.toList());
	}

	@Override
	public Set<Long> loadFilteredIDs(String filter) throws Exception {
		// Case-insensitive substring match on the title, the same rule as filter below.
		return items.stream()
				.filter(item -> item.getTitle().toLowerCase().contains(filter.toLowerCase()))
				.map(DAOImpl::getID)
				.collect(Collectors.toSet());
	}

	@Override
	public boolean filter(DAOImpl item, String filter) {
		// A null item or a null filter never matches.
		return item == null || filter == null
				? false
				: item.getTitle().toLowerCase().contains(filter.toLowerCase());
	}

	@Override
	public Long getIDFromItem(DAOImpl item) {
		return item.getID();
	}

}
