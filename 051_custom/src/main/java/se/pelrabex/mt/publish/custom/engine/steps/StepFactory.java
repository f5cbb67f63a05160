/*
 * Maps each step's configuration tag name to its class, using the ConfigStepElement annotation,
 * and creates a new step instance for each tag it is asked for. The constructor registers every
 * supported step once; if any class lacks the annotation, the constructor throws, so no factory is
 * built. When two classes use the same tag, the one registered later wins.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.CopyDocumentsStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.DocumentsStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.FilterStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.LatestChangesStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.ListsStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.LookupStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.MenuStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.ModelsStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.NewRevisionsStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.SearchIndexStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.SymbolsStep;
import se.pelrabex.mt.publish.custom.engine.steps.write.TreeStep;

public class StepFactory {

    /**
     * Raw Class values; the cast to ExportStep happens in createStep.
     */
    private Map<String, Class> stepClasses = new HashMap<>();

    public StepFactory() {
        initStep(ModelsStep.class);
        initStep(SymbolsStep.class);
        initStep(DocumentsStep.class);
        initStep(ListsStep.class);
        initStep(CopyDocumentsStep.class);
       initStep(CrossReferencesStep.class);
        initStep(RenderPNGStep.class);
        initStep(RenderJSStep.class);
        initStep(RemoveStep.class);
        initStep(MoveStep.class);
        initStep(TransformerStep.class);
        initStep(TidyStep.class);
        initStep(SearchIndexStep.class);
        initStep(LookupStep.class);
        initStep(TreeStep.class);
        initStep(MenuStep.class);
        initStep(CommandStep.class);
        initStep(LatestChangesStep.class);
        initStep(IndexStep.class);
        initStep(NewRevisionsStep.class);
        initStep(ChooseModellStep.class);
        initStep(RenderReportStep.class);
        initStep(FilterStep.class);
        initStep(RenderExportStep.class);
    }

    private void initStep(Class cls) {

        // The first ConfigStepElement found supplies the tag, and the method returns right after
        // registering it.
        for (Annotation annotation : cls.getAnnotations()) {
            if (annotation.annotationType() == ConfigStepElement.class) {
                ConfigStepElement e = (ConfigStepElement) annotation;
                stepClasses.put(e.tagName(), cls);
                return;
            }
        }
        // Reached only when no annotation matched, so a step class without ConfigStepElement stops
        // construction.
        throw new RuntimeException("Class does not have ConfigEntry annotation: " + cls.getName());
    }

    public ExportStep createStep(String tagName) {

        // Lookup is an exact, case-sensitive match on the tag name.
        Class cls = stepClasses.get(tagName);
        if (cls == null) {
            throw new IllegalArgumentException("Unknown step: " + tagName);
        }
        try {
            // Class.newInstance needs an accessible no-argument constructor and returns a new
            // object on each call, so steps share no state such as collected models.
            return (ExportStep) cls.newInstance();
        } catch (IllegalAccessException ex) {
            throw new RuntimeException("Not allowed to create step: " + tagName, ex);
        } catch (InstantiationException ex) {
            throw new RuntimeException("Failed to create step: " + tagName, ex);
        }
    }

}
