package se.pelrabex.validator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.validator.errors.FontRelationValidationError;
import se.pelrabex.validator.errors.FontSymbolValidationError;
import se.pelrabex.validator.errors.ModelTypeValidationError;
import se.pelrabex.validator.errors.ReferenceIDValidationError;
import se.pelrabex.validator.errors.RelationValidationError;
import se.pelrabex.validator.errors.SymbolSizeValidationError;
import se.pelrabex.validator.errors.SymbolTypeValidationError;
import se.pelrabex.validator.errors.ValidationError;

/**
 * Instances of this class perform validations of {@link MTModelHeader models}
 * against a given {@link RepositoryConfiguration configuration}.
 * 
 */
public class ModelValidator {

	private final MTStore store;
	private final RepositoryConfiguration configuration;
	private final Binder binder;
	private final List<ModelingLookAndFeel> lafs;
	private final Map<Long, Set<Long>> symbolsInModels = new HashMap<>();

	public ModelValidator(MTStore store, RepositoryConfiguration configuration,
			Binder binder, List<ModelingLookAndFeel> lafs) {
		this.store = store;
		this.configuration = configuration;
		this.binder = binder;
		this.lafs = lafs;
	}

	/**
	 * Resets the internal state of the model validator. This method resets the
	 * registration of already validated models performed by the model
	 * validator.
	 */
	public void reset() {
		symbolsInModels.clear();
	}

	/**
	 * Validates the given model against the underlying configuration. The
	 * returned list of validation errors contains these errors for each
	 * invalidity encountered in the model. However it is possible that the list
	 * is empty. The symbols of the validated model are registered so that
	 * {@link #containsSymbol(long, long)} can answer for this model afterwards.
	 * 
	 * The following types of validation errors may be produced by this method:
	 * <ul>
	 * <li> {@link ReferenceIDValidationError}: if the configuration forces a
	 * reference ID and the model's or symbol's reference ID equals its UUID</li>
	 * <li>
	 * {@link FontSymbolValidationError}, {@link FontRelationValidationError}:
	 * if the configuration forces titles to use the default font specified in
	 * the configuration and the title font uses a different family or size.
	 * </li>
	 * <li>
	 * {@link RelationValidationError}: if the configuration forces edges to be
	 * only the recommended relation types or if the configuration does not
	 * provide an edge of the type.</li>
	 * <li>
	 * {@link ModelTypeValidationError}: if model's type is not in the available
	 * model types in the configuration</li>
	 * <li>
	 * {@link SymbolTypeValidationError}: if symbol's type is not in the
	 * available symbol types in the configuration for the given model</li>
	 * <li>
	 * {@link SymbolSizeValidationError}: if the size of the symbol is not
	 * editable and its bounds do not match the default (frame) size of the
	 * symbol's variant in the configuration</li>
	 * </ul>
	 * 
	 * Whether a symbol's size is editable is first asked of the
	 * {@link ModelingLookAndFeel look and feel extensions} through
	 * {@link ModelingLookAndFeel#isSizeEditable(MTCompleteVertex)}; if none of
	 * them decides, the configuration is used.
	 * 
	 * Only types defined by the validated extensions are checked.
	 * 
	 * @param modelHeader
	 *            The model header contained in the model which will be loaded
	 *            and validated.
	 * 
	 * @return The list of validation errors aforementioned.
	 * 
	 * @throws MTAccessException
	 *             If any error occurs when loading the model from the MT store.
	 */
	public List<ValidationError> validate(MTModelHeader modelHeader)
			throws MTAccessException {
		final List<ValidationError> errors = new ArrayList<>();
		final MTWorkspace ws = store.getCurrentWorkspace();
		final List<MTLanguage> langs = store.getCurrentLanguages();
		final MTCompleteModel model = modelHeader.load();
		if (!configuration.getAvailableModelTypes().contains(model.getTypeID())
				&& isValidated(model.getType().definedBy())) {
			errors.add(new ModelTypeValidationError(store
					.getCurrentWorkspace(), model));
		}
		if (configuration.isModelReferenceIDForced()) {
			// A reference ID equal to the UUID counts as one that was never set to a value of its
			// own.
			if (model.getUUID().equals(model.getReferenceID())) {
				errors.add(new ReferenceIDValidationError(ws, model));
			}
		}
		final Set<Long> symbolIDs = new HashSet<>();
		final Set<String> availableSymbolTypes = configuration
				.getAvailableSymbolTypes(model.getTypeID());
		for (final MTCompleteVertex vertex : model.getVertices()) {
			final MTCompleteSymbol symbol = vertex.getSymbol();
			// Every vertex's symbol is recorded here whether or not it produces errors, so
			// containsSymbol reflects the full content of the model.
			symbolIDs.add(symbol.getID());
			if (!availableSymbolTypes.contains(symbol.getTypeID())
					&& isValidated(symbol.getType().definedBy())) {
				errors.add(new SymbolTypeValidationError(ws, model, vertex));
			}
			// Vertices that are not swimlanes are held to the default symbol size. Look and feel
			// extensions for the model's type are asked first; only if none of them decides does
			// the configuration's isSizeEditable for the symbol's variant apply.
			if (!isSwimalane(vertex)
					&& isValidated(symbol.getType().definedBy())
					&& !ModelingLookAndFeel
							.findPrio(
									lafs, modelHeader.getType(), e -> e
											.isSizeEditable(vertex)).orElse(
									configuration.isSizeEditable(symbol
											.getVariant().getID()))) {
				final Rectangle bounds = vertex.getBounds();
				final Dimension dim = configuration.getDefaultSize(symbol
						.getVariant().getID());
				// Only width and height are compared, exactly; position is ignored. With a default
				// of 120x60, bounds of 120x60 at any location pass, while 121x60 is an error.
				if (bounds.getHeight() != dim.getHeight()
						|| bounds.getWidth() != dim.getWidth()) {
					errors.add(new SymbolSizeValidationError(ws, model, vertex));
				}
			}
			// Swimlanes take the same path but fall back to the frame settings,
			// isFrameSizeEditable and getDefaultFrameSize, so a swimlane is never measured against
			// the plain symbol size.
			if (isSwimalane(vertex)
					&& isValidated(symbol.getType().definedBy())
					&& !ModelingLookAndFeel
							.findPrio(lafs, modelHeader.getType(),
									e -> e.isSizeEditable(vertex)).orElse(
									configuration.isFrameSizeEditable(symbol
											.getVariant().getID()))) {
				final Rectangle bounds = vertex.getBounds();
				final Dimension dim = configuration.getDefaultFrameSize(symbol
						.getVariant().getID());
				if (bounds.getHeight() != dim.getHeight()
						|| bounds.getWidth() != dim.getWidth()) {
					errors.add(new SymbolSizeValidationError(ws, model, vertex));
				}
			}
			if (configuration.isSymbolReferenceIDForced()) {
				if (symbol.getUUID().equals(symbol.getReferenceID())) {
					errors.add(new ReferenceIDValidationError(ws, model, symbol));
				}
			}
			if (!configuration.isLabelFontsEditable()) {
				final Font defaultFont = new Font(
						configuration.getDefaultLabelFontName(), Font.PLAIN,
						configuration.getDefaultLabelFontSize());
				// Only family and point size are compared, so a bold or italic label in the
				// default family and size produces no error.
				if (!vertex.getLabelFont().getFamily()
						.equals(defaultFont.getFamily())
						|| vertex.getLabelFont().getSize() != defaultFont
								.getSize()) {
					errors.add(new FontSymbolValidationError(ws, model, vertex));
				}
			}
		}
		for (final MTCompleteEdge edge : model.getEdges()) {
			final MTCompleteSymbol fromSymbol = edge.getFrom().getSymbol();
			final MTCompleteSymbol toSymbol = edge.getTo().getSymbol();
			if (isValidated(edge.getType().definedBy())) {
				// When recommendations are forced, the allowed edge types depend on the types of
				// both end symbols; otherwise any edge type available in the configuration is
				// accepted.
				if (configuration.isEdgeRecommendationsForced()) {
					final List<String> allowedRelations = configuration
							.getRecommendedEdgeTypes(fromSymbol.getTypeID(),
									toSymbol.getTypeID());
					if (!allowedRelations.contains(edge.getTypeID())) {
						errors.add(new RelationValidationError(ws, model, edge));
					}
				} else {
					if (!configuration.getAvailableEdgeTypes().contains(
							edge.getTypeID())) {
						errors.add(new RelationValidationError(ws, model, edge));
					}
				}
			}
			if (!configuration.isLabelFontsEditable()) {
				final Font defaultFont = new Font(
						configuration.getDefaultLabelFontName(), Font.PLAIN,
						configuration.getDefaultLabelFontSize());
				// Edge label fonts are checked only when the edge has a non-blank title in at
				// least one current language; vertex label fonts are checked regardless of titles.
				boolean hasTitle = false;
				for (final MTLanguage lang : langs) {
					final String title = edge.getTitle(lang);
					if (title != null && !title.trim().isEmpty()) {
						hasTitle = true;
						break;
					}
				}
				if (hasTitle) {
					if (!edge.getLabelFont().getFamily()
							.equals(defaultFont.getFamily())
							|| edge.getLabelFont().getSize() != defaultFont
									.getSize()) {
						errors.add(new FontRelationValidationError(ws, model,
								edge));
					}
				}
			}
		}
		// Symbol IDs are merged into any set recorded for this model earlier, so repeated
		// validations build a union until reset() clears it. This runs only if no
		// MTAccessException was thrown above.
		Set<Long> idSet = symbolsInModels.get(model.getID());
		if (idSet == null) {
			idSet = new HashSet<>();
			symbolsInModels.put(model.getID(), idSet);
		}
		idSet.addAll(symbolIDs);
		return errors;
	}

	private boolean isSwimalane(MTCompleteVertex vertex) {
		// Boolean.parseBoolean treats null and any value other than a case-insensitive "true" as
		// false, so a vertex without this property is not a swimlane.
		return Boolean.parseBoolean(vertex.getProperty(
				"se.pelrabex.swimlane", "swimlane"));
	}

	/**
	 * Returns a flag indicating if a model (with the given ID) that has been
	 * validated by this model validator contains a certain symbol (with the
	 * given ID). If a model has not been validated by this model validator then
	 * this method returns <code>false</code> regardless of the model's content.
	 * 
	 */
	public boolean containsSymbol(long modelID, long symbolID) {
		final Set<Long> set = symbolsInModels.get(modelID);
		return set == null ? false : set.contains(symbolID);
	}

	/**
	 * Returns a set containing all models IDs that have been validated by this
	 * model validator.
	 * 
	 */
	public Set<Long> getValidatedModels() {
		// A copy is returned, so callers cannot alter the validator's record of validated models.
		return new HashSet<>(symbolsInModels.keySet());
	}

	/*
	 * Returns true if the given extension is one of the two extensions whose
	 * types are validated.
	 */
	private boolean isValidated(ModelExtension ext) {
		// Only these two extension UUIDs count as validated. Types defined by any other extension
		// never produce model type, symbol type, size or relation errors, but reference ID and
		// font checks still apply to them.
		return UUID.fromString("9a0b56a0-c435-11e0-962b-0800200c9a66").equals(
				ext.getUUID())
				|| UUID.fromString("f81e0670-082e-11e0-81e0-0800200c9a66")
						.equals(ext.getUUID());
	}

}
