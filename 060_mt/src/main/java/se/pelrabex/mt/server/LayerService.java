/*
 * Declares operations on layers and layer types. Layers, layer headers and layer types can be
 * fetched by ID list, layers and headers by model, and layer types by repository, optionally
 * narrowed to one model type given as a String. A layer or a layer type can be saved, and layer
 * types can be removed. Each save takes one ValueMap and returns a primitive long, and every write
 * is marked @TransactionRequired.
 */
package se.pelrabex.mt.server;

import java.util.List;

public interface LayerService
extends Service
{
	public List<ValueMap> getLayers(List<Long> layerIDs);
	public List<ValueMap> getLayerTypes(List<Long> layerTypeIDs);
	public List<ValueMap> getLayerHeaders(List<Long> layerIDs);
	
	public List<ValueMap> getLayersInModel(long modelID);
	public List<ValueMap> getLayerHeadersInModel(long modelID);
	
	public List<ValueMap> getAllLayerTypes(long repositoryID);
	public List<ValueMap> getLayerTypesForModelType(long repositoryID, String modelType);
	
	@TransactionRequired
	public void removeLayerTypes(List<Long> layerTypeIDs);
	
	@TransactionRequired
	public long saveLayerType(ValueMap layerType);
	
	@TransactionRequired
	public long saveLayer(ValueMap layer);
	
	/**
	 * Values are camelCase strings, for example Z_ORDER is "zOrder". LAYER_TYPE and LAYER_TYPE_ID
	 * are distinct names, "layerType" and "layerTypeID".
	 */
	public static final class Key
	{
		public static final String ID = "id";
		public static final String UUID = "uuid";
		public static final String LANGUAGE_MAP = "languageMap";
		public static final String LANGUAGE_MAP_TITLE = "languageMapTitle";
		public static final String LANGUAGE_MAP_TRANSLATED = "languageMapTranslated";
		public static final String Z_ORDER = "zOrder";
		public static final String MODEL_ID = "modelID";
		public static final String MODEL_UUID = "modelUUID";
		public static final String REPOSITORY_ID = "repositoryID";
		public static final String OBJECT_TYPES = "objectTypes";
		public static final String MODEL_TYPE = "modelType";
		public static final String LAYER_TYPE = "layerType";
		public static final String LAYER_TYPE_ID = "layerTypeID";
		public static final String ICON_URL = "iconURL";
		public static final String APPLY_RULES = "applyRules";
	}
	
}
