/*
 * Decides which symbols, edges and model-type changes are allowed in information and concept
 * models. Each answer is a Result: isOk tells whether the check passed, and the fail message is
 * looked up through Babel only when it is asked for. Symbol checks go through acceptSymbol, which
 * tests core symbol types against the collections passed to the two setters. Edge checks go
 * through the four-argument accept: it first rejects any edge touching an INFO_AREA vertex, then
 * asks acceptRelation whether the edge type is allowed, then rejects edges to retained core types.
 * acceptCopiesOf runs both kinds of check over a set of copies and stops at the first failure.
 */
package se.pelrabex.mt.infomodeling.rules;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.infomodeling.Babel;

public class InfoModelingRules implements ModelingRules
{

  /**
   * Core symbol types allowed in information models. The set starts empty, so until
   * setInfoCoreSymbols is called every core type is rejected there.
   */
  private Collection<SymbolType> infoCoreSymbols = new HashSet<>();
  /**
   * Core symbol types allowed in concept models. The set starts empty, so until
   * setConceptCoreSymbols is called every core type is rejected there.
   */
  private Collection<SymbolType> conceptCoreSymbols = new HashSet<>();
  /**
   * Symbol type IDs that are not accepted in concept models. Currently empty.
   */
  private static final List<String> REMOVE_FROM_CONCEPT_MODEL = Arrays.asList();

  public void setInfoCoreSymbols(Collection<SymbolType> symbols)
  {
    // Keeps the caller's collection itself rather than a copy, and acceptSymbol reads it on every
    // check.
    infoCoreSymbols = symbols;
  }

  public void setConceptCoreSymbols(Collection<SymbolType> symbols)
  {
    conceptCoreSymbols = symbols;
  }

  @Override
  public boolean applyTo(ModelType modelType)
  {
    // Model types outside these two IDs get OK from acceptRelation, whatever the edge type.
    return "INFORMATION_MODEL".equals(modelType.getID()) || "CONCEPT_MODEL".equals(modelType.getID());
  }

  @Override
  public Result canRemove(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edge)
  {
    // Removal is never restricted by these rules.
    return OK;
  }

  @Override
  public Result acceptMakingCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges)
  {
    // Making copies is always allowed; the model that receives copies is checked by
    // acceptCopiesOf.
    return OK;
  }

  public Result acceptCopiesOf(MTCompleteModel model, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges)
  {
    // Vertices are checked before edges, and the first failing Result is returned, so its message
    // names only the first invalid symbol or edge.
    for (MTCompleteVertex vertex : vertices) {
      Result r = accept(model, vertex.getSymbol());
      if (!r.isOk()) {
        return r;
      }
    }
    for (MTCompleteEdge edge : edges) {
      // CONCEPT_RELATION_TO edges are skipped entirely, so on copy they escape both the INFO_AREA
      // check and the retained-core check.
      if ("CONCEPT_RELATION_TO".equals(edge.getTypeID())) {
        continue;
      }
      Result r = accept(model, edge.getType(), edge.getFrom(), edge.getTo());
      if (!r.isOk()) {
        return r;
      }
    }
    return OK;
  }

  public Result acceptSymbol(ModelType modelType, SymbolType symbolType)
  {
    // A core type must be in the whitelist of its own model type; non-core types pass this step.
    // For example, a core type that is missing from infoCoreSymbols gives invalidObject in an
    // INFORMATION_MODEL but passes in a CONCEPT_MODEL that lists it.
    if (isCoreType(symbolType)) {
      if ("INFORMATION_MODEL".equals(modelType.getID())) {
        if (!infoCoreSymbols.contains(symbolType)) {
          return invalidObject(symbolType);
        }
      }
      else if ("CONCEPT_MODEL".equals(modelType.getID())) {
        if (!conceptCoreSymbols.contains(symbolType)) {
          return invalidObject(symbolType);
        }
      }
    }
    // The concept-model blocklist is checked by type ID for core and non-core types alike.
    if ("CONCEPT_MODEL".equals(modelType.getID())) {
      if (REMOVE_FROM_CONCEPT_MODEL.contains(symbolType.getID())) {
        return invalidObject(symbolType);
      }
    }
    return OK;
  }

  @Override
  public Result accept(MTCompleteModel model, MTSymbol symbol)
  {
    return acceptSymbol(model.getType(), symbol.getType());
  }

  @Override
  public Result acceptTypeChange(SymbolVariant newVariant, MTCompleteVertex toChangeTypeOf)
  {
    // Checks the new variant's type against the model the vertex already belongs to, so a type
    // change follows the same rules as adding that symbol.
    return acceptSymbol(toChangeTypeOf.getModel().getType(), newVariant.getType());
  }

  public Result acceptRelation(final ModelType modelType, final EdgeType edgeType)
  {
    // Any edge type is accepted in model types these rules do not apply to.
    if (!applyTo(modelType)) {
      return OK;
    }
    if ("INFORMATION_MODEL".equals(modelType.getID())) {
      // Information models allow only the three cardinality edge types.
      return "ONE_TO_ONE".equals(edgeType.getID()) || "ONE_TO_MANY".equals(edgeType.getID())
          || "MANY_TO_MANY".equals(edgeType.getID()) ? OK : invalidEdge(edgeType);
    }
    else if ("DIMENSION_MODEL".equals(modelType.getID())) {
      return "CONNECTED_DIMENSION".equals(edgeType.getID()) ? OK : invalidEdge(edgeType);
    }
    // Concept models allow the three cardinality types plus CONCEPT_RELATION_TO.
    return ("ONE_TO_ONE".equals(edgeType.getID()) || "ONE_TO_MANY".equals(edgeType.getID()) || "MANY_TO_MANY".equals(edgeType.getID())
        || "CONCEPT_RELATION_TO".equals(edgeType.getID())) ? OK : invalidEdge(edgeType);
  }

  @Override
  public Result accept(MTCompleteModel model, EdgeType edgeType, MTCompleteVertex fromVertex, MTCompleteVertex toVertex)
  {
    // An INFO_AREA vertex at either end rejects every edge type, before the model type is
    // considered.
    if (isType(toVertex, "INFO_AREA") || isType(fromVertex, "INFO_AREA")) {
      return invalidEdge(edgeType);
    }
    Result result = acceptRelation(model.getType(), edgeType);
    // An allowed edge type still fails with EDGE_TO_NON_ENTITY_TYPE when either end's symbol type
    // ID is in InfoLookAndFeel.RETAINED_CORE_TYPES. A failing acceptRelation result is returned as
    // it is, with its own message.
    if (result.isOk() && applyTo(model.getType())&& (InfoLookAndFeel.RETAINED_CORE_TYPES.contains(fromVertex.getSymbol().getType().getID())|| InfoLookAndFeel.RETAINED_CORE_TYPES.contains(toVertex.getSymbol().getType().getID()))) {
      return EDGE_TO_NON_ENTITY_TYPE;
    }
    return result;
  }

  @Override
  public Result acceptTypeChange(MTModelHeader model, ModelType newType)
  {
    // Only a switch between information and concept models is allowed, in either direction. For
    // example, INFORMATION_MODEL to CONCEPT_MODEL gives OK, while INFORMATION_MODEL to
    // INFORMATION_MODEL, or any change from another model type, gives invalidModelType.
    if ("INFORMATION_MODEL".equals(model.getTypeID())) {
      return "CONCEPT_MODEL".equals(newType.getID()) ? OK : invalidModelType(newType);
    }
    else if ("CONCEPT_MODEL".equals(model.getTypeID())) {
      return "INFORMATION_MODEL".equals(newType.getID()) ? OK : invalidModelType(newType);
    }
    else {
      return invalidModelType(newType);
    }
  }

  /**
   * Always fails. On each getFailMessage call it formats the localized invalidEdge text with the
   * captured edge type's name.
   */
  private static Result invalidEdge(EdgeType type)
  {
    return new Result()
    {
      @Override
      public boolean isOk()
      {
        return false;
      }

      @Override
      public String getFailMessage()
      {
        String s = Babel.getInstance().getString("InfoModelingRules.invalidEdge");
        return String.format(s, type.getName());
      }

    };
  }

  /**
   * Always fails. On each getFailMessage call it formats the localized invalidObject text with the
   * captured symbol type's name.
   */
  private static Result invalidObject(SymbolType type)
  {
    return new Result()
    {
      @Override
      public boolean isOk()
      {
        return false;
      }

      @Override
      public String getFailMessage()
      {
        String s = Babel.getInstance().getString("InfoModelingRules.invalidObject");
        return String.format(s, type.getName());
      }

    };
  }

  /**
   * Always fails. On each getFailMessage call it formats the localized modelTypeChange text with
   * the captured target model type's name.
   */
  private static Result invalidModelType(ModelType type)
  {
    return new Result()
    {
      @Override
      public boolean isOk()
      {
        return false;
      }

      @Override
      public String getFailMessage()
      {
        String s = Babel.getInstance().getString("InfoModelingRules.modelTypeChange");
        return String.format(s, type.getName());
      }

    };
  }

  /**
   * Shared success instance with an empty fail message; callers test isOk, not identity.
   */
  private static final Result OK = new Result()
  {
    @Override
    public boolean isOk()
    {
      return true;
    }

    @Override
    public String getFailMessage()
    {
      return "";
    }

  };

  /**
   * Shared failure for edges that reach a retained core type; its message takes no format
   * arguments.
   */
  private static final Result EDGE_TO_NON_ENTITY_TYPE = new Result()
  {
    @Override
    public boolean isOk()
    {
      return false;
    }

    @Override
    public String getFailMessage()
    {
      return Babel.getInstance().getString("InfoModelingRules.edgeToNonEntity");
    }

  };

  private static final Result CANNOT_CHANGE_CORE_TYPE = new Result()
  {
    @Override
    public boolean isOk()
    {
      return false;
    }

    @Override
    public String getFailMessage()
    {
      return Babel.getInstance().getString("InfoModelingRules.coreTypeChange");
    }

  };

  private boolean isType(MTCompleteVertex v, String id)
  {
    // Exact, case-sensitive comparison of the symbol type ID.
    return id.equals(v.getSymbol().getType().getID());
  }

  private boolean isCoreType(SymbolType type)
  {
    // A type counts as core when it is defined by the extension with this UUID. The UUID is
    // lowercased first, so an uppercase UUID string still matches.
    return "f81e0670-082e-11e0-81e0-0800200c9a66".equals(type.definedBy().getUUID().toString().toLowerCase());
  }

}
