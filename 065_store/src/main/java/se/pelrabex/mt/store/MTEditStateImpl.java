/*
 * Answers whether the current user may write to or edit one data object, reading state from the
 * object and the store on each call.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;

public class MTEditStateImpl implements MTEditState {
	private final MTStoreImpl store;
	private final MTDataObject dao;

	public MTEditStateImpl(MTStoreImpl store, MTDataObject dao) {
		this.store = store;
		this.dao = dao;
	}

	/**
	 * Only models and symbols can grant write permission; any other object gets false.
	 */
	public boolean hasWritePermission() {
		if (dao instanceof MTModel mtModel)
			return mtModel.canUserWrite();
		else if (dao instanceof MTSymbol mtSymbol)
			return mtSymbol.canUserWrite();
		return false;
	}

	public boolean isEditable() {
		// A revision lock blocks editing first. For models, archived, new, under-review and
		// under-approval states block editing. An editable model also needs the current user among
		// its maintainers unless the store's ignore-maintainer feature is on. Every remaining case
		// falls through to the write check.
		if (isRevisionLocked())
			return false;
		if (dao instanceof MTModel model) {
			switch (model.getWorkflowState()) {
				case ARCHIVED:
				case NEW:
					return false;
				case UNDER_APPROVAL:
				case UNDER_REVIEW:
					return false;
				case EDITABLE: {
					MTUserHeader currentUser = store.getCurrentUser();
					if (!model.getMaintainers().contains(currentUser)
							&& !store.getFeatures().isIgnoreMaintainerRoleEnabled())
						return false;
				}
			}
		}
		return hasWritePermission();
	}

	public boolean isRevisionLocked() {
		return dao.isRevisionLocked();
	}
}
