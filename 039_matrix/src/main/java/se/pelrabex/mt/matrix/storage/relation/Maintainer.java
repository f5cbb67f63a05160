/*
 * Adds this relation to each matrix cell that crosses a model header with a user header whose pair
 * the store reports as a maintainer link. Model IDs and user IDs from all rows and columns are
 * collected first, then sent to the store in a single findMaintainers call. Only after that are
 * the cells walked and matched one by one.
 */
package se.pelrabex.mt.matrix.storage.relation;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.matrix.model.MatrixCell;
import se.pelrabex.mt.matrix.service.NativeMatrixStore;

public class Maintainer extends Relation{
	
	private final NativeMatrixStore nativeStore;
	
	/**
	 * The relation type is fixed to MAINTAINER, and the store is kept for the lookup in addResult.
	 */
	public Maintainer(boolean defaultIcon, Map<MTLanguage, String> iconURLByLanguage, NativeMatrixStore nativeStore) {
		super(RelationType.MAINTAINER, defaultIcon, iconURLByLanguage);
		this.nativeStore = nativeStore;
	}

	@Override
	public Optional<String> validate() {
		return Optional.empty();
	}

	@Override
	public void addResult(List<MatrixCell> cells, String xGrouping, String yGrouping) throws InterruptedException {
		Set<Long> usedModels = new HashSet<Long>();
		Set<String> usedUsers = new HashSet<String>();
		cells.stream().forEach(c -> {
			this.addIfModel(c.getRow(), usedModels);
			this.addIfModel(c.getColumn(), usedModels);
			this.addIfUser(c.getRow(), usedUsers);
			this.addIfUser(c.getColumn(), usedUsers);
		});
		if(!usedModels.isEmpty() && !usedUsers.isEmpty()) {
			Set<Map.Entry<Long, String>> maintainers = this.nativeStore.findMaintainers(usedModels, usedUsers);
			for(MatrixCell c:cells) {
				MTModelHeader foundModel = null;
				MTUserHeader foundUser = null;
				Object x = c.getColumn();
				Object y = c.getRow();
				// The column is read before the row, so when both are models, or both are users,
				// the row wins. Such a cell then lacks the other kind and is skipped.
				if(x instanceof MTModelHeader) {
					foundModel = (MTModelHeader) x;
				} else if (x instanceof MTUserHeader) {
					foundUser = (MTUserHeader) x;
				}
				if(y instanceof MTModelHeader) {
					foundModel = (MTModelHeader) y;
				} else if (y instanceof MTUserHeader) {
					foundUser = (MTUserHeader) y;
				}
				if(foundModel!=null && foundUser!=null) {
					// Map.Entry equality compares key and value. A fresh SimpleEntry for model 7
					// and user "u1" therefore matches a returned entry holding 7 and "u1".
					if(maintainers.contains(new AbstractMap.SimpleEntry<Long, String>(foundModel.getID(), foundUser.getUserId()))) {
						c.addRelation(this);
					}
				}
				// Thread.interrupted clears the flag, and it is checked once per cell. Relations
				// already added to earlier cells are left in place when this throws.
				if(Thread.interrupted()) {
					throw new InterruptedException();
				}
			}
		}
	}
	
	private void addIfModel(Object o, Set<Long> ids) {
		if(o instanceof MTModelHeader) {
			ids.add(((MTModelHeader) o).getID());
		}
	}
	
	private void addIfUser(Object o, Set<String> ids) {
		if(o instanceof MTUserHeader) {
			ids.add(((MTUserHeader) o).getUserId());
		}
	}

}
