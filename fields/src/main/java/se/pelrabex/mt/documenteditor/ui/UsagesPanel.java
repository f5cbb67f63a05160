package se.pelrabex.mt.documenteditor.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.mt.documenteditor.Babel;
import se.pelrabex.mt.documenteditor.Context;
import se.pelrabex.mt.documenteditor.DocumentUsagesPanel;
import se.pelrabex.mt.documenteditor.model.DocumentEditorModel;

/**
 * Page listing the models and symbols that use the document. Clicking one opens it.
 */
public class UsagesPanel extends EditorPanel {

    public UsagesPanel(Context ctx, DocumentEditorModel model) {
        super(ctx, model);
        List<MTDataObject> usages = new ArrayList<>();
        usages.addAll(model.getModelUsages());
        usages.addAll(model.getSymbolUsages());
        setLayout(new BorderLayout());
        add(new DocumentUsagesPanel(usages, ctx.getShell()), BorderLayout.CENTER);
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("UsagesPanel.title");
    }

    @Override
    public String getIconName() {
        return "objects.png";
    }

    @Override
    public void dispose() {
    }

    /**
     * The page only shows usages, so there is nothing to lock.
     */
    @Override
    public void disableUI() {
    }
}
