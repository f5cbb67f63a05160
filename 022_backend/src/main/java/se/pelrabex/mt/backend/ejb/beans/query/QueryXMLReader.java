/*
 * Static helpers that turn a query stored as XML into typed values. Each helper finds a child of a
 * parent element by XPath and converts its text, or matches it against repository entities, query
 * providers, a QueryBean or document sources. Most list-valued settings are pipe-separated
 * strings: readStringList, readStringSet and readLongList split them, and the entity readers build
 * on those. A missing element usually yields null, while an empty element yields an empty
 * collection, so callers can tell "not set" apart from "set to nothing". The filter readers walk
 * repeated child elements and keep only those whose type id matches a supplied filter type; apart
 * from the logger, the class keeps no state between calls.
 */
package se.pelrabex.mt.backend.ejb.beans.query;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SortColumn;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilter;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.MTNamedQuery;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.MTQueryProvider;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ListEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryAccessEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.db.entities.SubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;

public class QueryXMLReader {

	/**
	 * Used only for the warnings logged when the filter or document id XPath expressions fail.
	 */
	public static final Logger LOG = Logger.getLogger(QueryXMLReader.class
	        .getName());
	
	/**
	 * The element name is an XPath expression evaluated relative to the parent element; with
	 * XPathConstants.NODE the first match in document order is used. An invalid expression returns
	 * null, the same as a missing element, so callers treat both as "not set".
	 */
	protected static String readText(Element parentElement,
	        String elementName) {
	    
	    try {
            // XPath objects are not thread-safe, and a fresh one per call means no instance is
            // shared between threads calling these static methods.
            XPath xpath   = XPathFactory.newInstance().newXPath();
            Element el = (Element) xpath.evaluate(elementName,
                    parentElement,
            		XPathConstants.NODE);
            
            // getTextContent joins the text of all descendants, so nested markup inside the
            // element is flattened into one string.
            return (el == null) ? null : el.getTextContent();
            
        } catch (XPathExpressionException ex) {
        	return null;
        }
	}

	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
	 * including an empty element, gives false. The default is returned only when the element is
	 * absent.
	 */
	protected static Boolean readBooleanObject(Element parentElement,
			String elementName, Boolean defaultValue) {
		
		String text = readText(parentElement, elementName);
		if (text != null) {
			return Boolean.parseBoolean(text);
		}
		
		return defaultValue;
	}
	
	protected static Boolean readBooleanObject(Element parentElement,
			String elementName) {
		return readBooleanObject(parentElement, elementName, null);
	}
	
	/**
	 * A missing element counts as false here, unlike the Boolean variants, which can return null.
	 */
	protected static boolean readBoolean(Element parentElement,
	        String elementName) {
		
	    return readBooleanObject(parentElement, elementName, Boolean.FALSE);
	}

	/**
	 * The text must be epoch milliseconds: "0" gives 1970-01-01T00:00:00Z. Non-numeric or empty
	 * text throws NumberFormatException.
	 */
	protected static Instant readDate(Element parentElement, String elementName) {
	    
	    String text = readText(parentElement, elementName);
	    if (text != null) {
	        return Instant.ofEpochMilli(Long.parseLong(text));
	    }
	    
	    return null;
	}

	/**
	 * Builds a new, unsaved ListEntity on every call, with a random UUID, so reading the same XML
	 * twice gives two distinct lists.
	 */
	protected static ListEntity readMTList(RepositoryEntity repository,
	        Element parentElement, String elementName) {
		
		String script = readText(parentElement, elementName);
		if (script != null) {
		    // The regex matches a literal backslash followed by n and replaces it with a real line
		    // break, so a script stored as "a\nb" on one line becomes two lines.
		    script = script.replaceAll("\\\\n", "\n");
			ListEntity list = new ListEntity();
			list.setRepositoryID(repository.getId());
			list.setUuid(UUID.randomUUID().toString());
			list.setScript(script);
			return list;
		}
		
		return null;
	}

	/**
	 * The element text is taken as a query UUID and resolved through the providers.
	 */
	protected static MTNamedQuery readNamedQuery(Element parentElement, String elementName, Collection<MTQueryProvider> queryProviders) {
        return readNamedQuery(readText(parentElement, elementName), queryProviders);
    }

	/**
	 * A missing element gives an empty mutable list; otherwise the result is an unmodifiable list
	 * from toList(), in the stored order, with UUIDs no provider knows silently dropped.
	 */
	protected static List<MTNamedQuery> readNamedQueryList(Element parentElement, String elementName, Collection<MTQueryProvider> queryProviders) {

		List<MTNamedQuery> result = new ArrayList<MTNamedQuery>();
		List<String> uuids = readStringList(parentElement, elementName);

		if(uuids != null) {
			return uuids.stream()
				.map(uuid -> readNamedQuery(uuid, queryProviders))
				.filter(Objects::nonNull)
				.toList();
		}

		return result;
	}

    /**
     * Providers are tried in iteration order, and the first provider with any match wins with its
     * first match. A null UUID or no match anywhere gives null.
     */
    private static MTNamedQuery readNamedQuery(String queryUUID, Collection<MTQueryProvider> queryProviders) {

        //
        // try query from all configured providers
        //
        if (queryUUID != null) {
            for (MTQueryProvider provider : queryProviders) {
                List<MTNamedQuery> matches = provider.getQueries((uuid) -> uuid.equals(queryUUID));
                if (!matches.isEmpty()) {
                    return matches.getFirst();
                }
            }
        }

        return null;
    }

	/**
	 * "3|17" gives [3, 17], and an empty element gives an empty list. An empty part in the middle,
	 * as in "3||17", throws NumberFormatException.
	 */
	protected static List<Long> readLongList(Element parentElement,
			String elementName) {
		
		String text = readText(parentElement,elementName);
		if (text != null) {
			List<Long> result = new ArrayList<Long>();
			if (!text.isEmpty()) {
				// The pipe must be escaped because split takes a regex, where a bare | means
				// alternation.
				for (String part : text.split("\\|")) {
					result.add(Long.parseLong(part));
				}
			}
			return result;
		}
		
		return null;
	}

	protected static List<String>  readStringList(Element parentElement,
			String elementName) {
		
		String text = readText(parentElement, elementName);
		if (text != null) {
			List<String> result = new ArrayList<String>();
			// The isEmpty check is needed because "".split gives one empty string, which would add
			// a spurious "" entry.
			if (!text.isEmpty()) {
				result.addAll(Arrays.asList(text.split("\\|")));
			}
			return result;
		}
		
		return null;
	}

	/**
	 * Same format as readStringList, but duplicates collapse and order is lost.
	 */
	protected static Set<String>  readStringSet(Element parentElement,
			String elementName) {
		
		String text = readText(parentElement, elementName);
		if (text != null) {
			Set<String> result = new HashSet<String>();
			if (!text.isEmpty()) {
				result.addAll(Arrays.asList(text.split("\\|")));
			}
			return result;
		}
		
		return null;
	}

	protected static List<ChartModelEntity> readModels(QueryBean queryBean,
			SearchSpace searchSpace, Element parentElement) {
		
		// Always reads the fixed element "select-by-models"; the model UUIDs are resolved by
		// QueryBean within the given search space.
		Set<String> uuidList = readStringSet(parentElement,
				"select-by-models");
		return (uuidList == null) ? 
				null : queryBean.findModels(searchSpace, uuidList);
	}

	protected static List<UserEntity> readUsers(RepositoryEntity repository,
			Element parentElement, String elementName) {

		Set<String> unames = readStringSet(parentElement,elementName);
		if (unames != null) {
			// Only users with an access entry on this repository can match. Access entries without
			// a user are skipped, and user ids not found there are dropped without error.
			return repository
			        .getRepositoryAccess()
			        .stream()
			        .map(RepositoryAccessEntity::getUserEntity)
			        .filter(Objects::nonNull)
			        .filter(user -> unames.contains(user.getUserId()))
			        .toList();
		}

		return null;
	}

	protected static List<SubscriberEntity> readSubscribers(QueryBean queryBean,
			Element parentElement, String elementName) {

	    List<Long> idList = readLongList(parentElement, elementName);
		return (idList == null) ? 
				null : queryBean.findSubscribers(idList);
	}

	protected static List<GroupEntity> readGroups(QueryBean queryBean,
			Element parentElement, String elementName) {
        List<String> idList = readStringList(parentElement, elementName);
        return (idList == null) ? 
                null : queryBean.findGroups(idList);
	}

	protected static List<WorkflowState> readWorkflowStates(Element parentElement, String elementName) {

		// Each name must equal a WorkflowState constant exactly, case included; any other name
		// makes valueOf throw IllegalArgumentException.
		List<String> nameList = readStringList(parentElement,elementName);
		return (nameList == null) ? 
				null : nameList.stream().map(
						name -> WorkflowState.valueOf(name))
					.collect(Collectors.toList());
	}

	protected static List<MtbQueryContextType> readContexts(Element parentElement, String elementName) {

		List<String> nameList = readStringList(parentElement,elementName);
		return (nameList == null) ?
				null : nameList.stream().map(
						name -> MtbQueryContextType.valueOf(name))
					.collect(Collectors.toList());
	}

	/**
	 * The text has the form "uuid|languageTag". A UUID match in the repository's languages wins,
	 * then a match on the locale's language tag (e.g. "sv-SE"), and otherwise the repository
	 * default. The second part is read only when no UUID matches.
	 */
	protected static LanguageEntity readLanguage(
	        RepositoryEntity repository,
	        Element parentElement, 
	        String elementName) {
		
		String text = readText(parentElement, elementName);
		if (text != null) {
			String[] parts = text.split("\\|");
			
			//
			// Try lookup language in repo by uuid
			//
			String uuid = parts[0];
			for (LanguageEntity lang : repository.getLanguages()) {
				if (uuid.equals(lang.getUuid())) {
					return lang;
				}
			}
			
			//
			// Try lookup language in repo by ISO code
			//
			String iso = parts[1];
			for (LanguageEntity lang : repository.getLanguages()) {
				if (Objects.equals(iso, lang.getLocale().toLanguageTag())) {
					return lang;
				}
			}
			
			return repository.getDefaultLanguage();			
		}
		
		return null;
	}

	protected static Locale readLocale(Element parentElement,
			String elementName) {
		
		String text = readText(parentElement,elementName);
		if (text != null) {
			// Expects a hyphenated BCP 47 tag such as "sv-SE".
			return Locale.forLanguageTag(text);
		}
		
		return null;
	}	
	
	protected static SortColumn readSortColumn(Element parentElement,
			String elementName) {
		
		String text = readText(parentElement, elementName);
		if (text != null) {
			// The raw text goes to SortColumn.valueOf unchanged, with no trimming.
			return SortColumn.valueOf(text);
		}

		return null;
	}
	
	/**
	 * Each attribute-filter child names a description type UUID and a filter type id in its
	 * attributes, with the filter string as its text. A filter is built only when the type id
	 * matches, the description type exists in the snapshot's repository, and the type is
	 * applicable. Otherwise it is skipped. The result is never null.
	 */
	protected static Collection<MTAttributeFilter> readAttributeFilters(
			SnapshotEntity ws,
			LanguageEntity language, 
			Element parentElement,
			Collection<MTAttributeFilterType> filterTypes) {
		
		Set<MTAttributeFilter> filters = new HashSet<>();
        XPath xpath = XPathFactory.newInstance().newXPath();
        
		try {
			//
			// Read filters
			//
	        NodeList filterNodes = (NodeList) xpath.evaluate("attribute-filter", 
	                parentElement, XPathConstants.NODESET);
	        
	        for (int i = 0; i < filterNodes.getLength(); i++) {
	            
	            //
	            // Get description type UUID, filter ID and filter string
	            //
	            String typeUUID = ((Element)filterNodes.item(i)).getAttribute("attribute-type");
	            String filterId = ((Element)filterNodes.item(i)).getAttribute("filter-type");
	            String filterString = ((Element)filterNodes.item(i)).getTextContent();
	            
	            //
	            // create filter (if filter is applicable to the attribute type)
	            //
	            filterTypes
	                .stream()
	                .filter(filterType -> filterType.getFilterTypeID().equals(filterId))
	                .findAny()
	                .ifPresent(filterType -> 
	                    findAttributeType(ws, typeUUID)
	                        .ifPresent(attrType -> {
	                            // The filter is built with the query language, so
	                            // language-dependent filter strings are interpreted in that
	                            // language.
	                            if (filterType.isApplicable(attrType)) {
	                                filters.add(filterType.createFilter(attrType, filterString, language));
	                            }
	                        })
	                 );
	        }
		} catch (XPathExpressionException ex) {
			// An XPath failure happens before the loop, so an empty set is returned after the
			// warning.
			LOG.log(Level.WARNING, "Failed to parse attribute filters from query xml.");
		}
		
		return filters;
	}

	/**
	 * Looks the UUID up among the description types of the snapshot's repository; an empty
	 * Optional means the filter is ignored.
	 */
	private static Optional<DescriptionTypeEntity> findAttributeType(
			SnapshotEntity ws, String uuid) {
		return ws
			.getRepository()
			.getDescriptionTypes()
			.stream()
			.filter(dt -> dt.getUuid().equals(uuid))
			.findAny();
	}

	/**
	 * The list alternates source id and document id: "s1|d1|s2|d2" gives (s1,d1) and (s2,d2). With
	 * an odd count, e.g. "a|b|c", the loop stops at i=2 because 2 < 2 fails, so "c" is dropped.
	 */
	protected static Collection<Document.DocumentID> readDocuments(
			Element parentElement, String elementName) {
		
		List<String> docList = readStringList(parentElement, elementName);
		if (docList != null) {
			Collection<Document.DocumentID> result = new ArrayList<Document.DocumentID>();
			for (int i = 0; i < docList.size() - 1; i+=2) {
				result.add(new Document.DocumentID(docList.get(i), docList.get(i + 1)));
			}
			return result;
		}
		
		return null;
	}

	/**
	 * Keeps the sources whose ID appears in the list, in allSources order; listed ids that match
	 * no source are ignored.
	 */
	protected static Collection<DocumentSource> readDocumentSources(
			Element parentElement, String elementName, Collection<DocumentSource> allSources) {

		List<String> idList = readStringList(parentElement, elementName);
		if (idList != null) {			
			return allSources
					.stream()
					.filter(s -> idList.contains(s.getID()))
					.collect(Collectors.toList());
		}
		
		return null;
	}

    protected static Collection<DocumentFilter> readDocumentFilters(Element parentElement,
            Collection<DocumentFilterType> filterTypes) {

        XPath xpath = XPathFactory.newInstance().newXPath();

        try {
            //
            // Read filters
            //
            NodeList filterNodes = (NodeList) xpath.evaluate("document-filter",
                    parentElement, XPathConstants.NODESET);

            // No document-filter children gives null, whereas readAttributeFilters returns an
            // empty set. Children whose type is unknown are dropped, so a non-empty input can
            // still yield an empty set.
            if(filterNodes.getLength() == 0) {
                return null;
            }

            Set<DocumentFilter> filters = new HashSet<>();
            for (int i = 0; i < filterNodes.getLength(); i++) {

                //
                // Get filter ID and filter string
                //
                String filterId = ((Element) filterNodes.item(i)).getAttribute("filter-type");
                String filterString = ((Element) filterNodes.item(i)).getTextContent();

                //
                // create filter of the matching filter type
                //
                filterTypes
                        .stream()
                        .filter(filterType -> filterType.getID().equals(filterId))
                        .findAny()
                        .ifPresent(filterType -> filters.add(filterType.createFilter(filterString)));
            }

            return filters;

        } catch (XPathExpressionException ex) {
            LOG.log(Level.WARNING, "Failed to parse attribute filters from query xml.");
        }

        return null;
    }

    /**
     * Each document-ids element has a source attribute and pipe-separated ids: source "s" with
     * text "1|2" gives (s,1) and (s,2). No such elements, or an XPath failure, gives null.
     */
    protected static List<Document.DocumentID> readDocumentIds(Element parentElement,
            Collection<DocumentSource> documentSources) {

        XPath xpath = XPathFactory.newInstance().newXPath();

        try {
            NodeList idNodes = (NodeList) xpath.evaluate("document-ids",
                    parentElement, XPathConstants.NODESET);

            if(idNodes.getLength() == 0) {
                return null;
            }

            List<Document.DocumentID> result = new ArrayList<>();
            for (int i = 0; i < idNodes.getLength(); i++) {

                String sourceId = ((Element) idNodes.item(i)).getAttribute("source");
                String idString = ((Element) idNodes.item(i)).getTextContent();
                List<String> idList = Arrays.asList(idString.split("\\|"));
                // Ids pass through a set, so duplicates within one element collapse under
                // DocumentID equality and lose their order. Duplicates across separate elements
                // are kept.
                result.addAll(idList.stream().map(id -> new Document.DocumentID(sourceId, id)).collect(Collectors.toSet()));
            }

            return result;

        } catch (XPathExpressionException ex) {
            LOG.log(Level.WARNING, "Failed to parse document id:s from query xml.");
        }

        return null;
    }

	protected static MetaDataType readMetaDataType(Element parentElement,
			String elementName, Collection<DocumentSource> allSources) {
		
		// The id is searched across the metadata types of all sources; null is returned when the
		// element is missing or nothing matches.
		String id = readText(parentElement, elementName);
		if (id != null) {
			return allSources
				.stream()
				.flatMap(s -> s.getMetaDataTypes().stream())
				.filter(type -> type.getID().equals(id))
				.findAny()
				.orElse(null);
		}

		return null;
	}

}
