/*
 * Holds an explicit list selection of model, symbol and document IDs, built up one add call at a
 * time. Model and symbol strings go through the context's environment-variable substitution each
 * time they are read, so init must supply the context before getModels or getSymbols is called.
 * Document IDs are returned exactly as stored.
 */
package se.pelrabex.mt.publish.custom.config.settings;

import java.util.HashSet;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelection;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionList;
import se.pelrabex.mt.publish.custom.engine.Context;

public class ConfigContentSelectionListImpl implements ConfigContentSelectionList {

	private Set<String> modelUUIDs = new HashSet<>();
	private Set<String> symbolUUIDs = new HashSet<>();
	private Set<Document.DocumentID> documentIds = new HashSet<>();
	private Context context;

	public ConfigContentSelectionListImpl() {
	}

	public void init(Context context) {
		this.context = context;
	}

	public void addModel(String uuid) {
		modelUUIDs.add(uuid);
	}

	public void addSymbol(String uuid) {
		symbolUUIDs.add(uuid);
	}

	public void addDocument(Document.DocumentID id) {
		documentIds.add(id);
	}

	@Override
	public Set<String> getModels() {
		return subst(modelUUIDs);
	}

	public Set<String> getSymbols() {
		return subst(symbolUUIDs);
	}

	@Override
	public Set<Document.DocumentID> getDocuments() {
		return documentIds;
	}

	@Override
	public ConfigContentSelection.Type getType() {
		return ConfigContentSelection.Type.LIST;
	}

	private Set<String> subst(Set<String> set) {
		// A fresh set is built on each call, so the stored raw strings never change; two raw
		// strings that substitute to the same value end up as one entry.
		Set<String> result = new HashSet<>();
		for (String str : set) {
			result.add(context.substituteEnviromentVariablesLegacy(str));
		}
		return result;
	}
}
