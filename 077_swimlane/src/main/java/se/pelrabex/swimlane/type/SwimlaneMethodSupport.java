/*
 * Gives method support for the swimlane model type by passing every request on to the repository
 * configuration. The model type is fixed when the object is built and is sent with each
 * preferred-output lookup, so the source symbol type and direction choose the entries within that
 * type.
 */
package se.pelrabex.swimlane.type;

import java.awt.Insets;
import java.util.List;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.PreferredOutput;

public class SwimlaneMethodSupport implements MethodSupport {

    private final RepositoryConfiguration config;
    private final ModelType swimlaneType;

    public SwimlaneMethodSupport(RepositoryConfiguration config, ModelType swimlaneType) {
        this.config = config;
        this.swimlaneType = swimlaneType;
    }

    @Override
    public Insets getDistanceToNewSymbol() {
        return config.getMethodSupportGap();
    }

    @Override
    public List<PreferredOutput> getPreferredOutputs(SymbolType source, Direction direction) {
        return config.getMethodSupport(swimlaneType, source, direction);
    }


}
