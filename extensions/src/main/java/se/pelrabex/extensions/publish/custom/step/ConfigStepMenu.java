package se.pelrabex.extensions.publish.custom.step;

import java.util.List;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes the menu of the publication: a tree of submenus whose leaves point at lists, models,
 * objects, documents, change lists and items of menu providers.
 */
@ConfigStepElement(tagName = "menu-xml")
public interface ConfigStepMenu extends ConfigStep {

    /**
     * An entry of a menu.
     */
    interface Item {
    }

    interface Menu extends Item {

        List<Item> getItems();

        String getTitle();
    }

    interface ListItem extends Item {

        long getListId();

        boolean isShowResults();

        boolean isFilterOnActiveModel();
    }

    interface ModelItem extends Item {

        String getUUID();

        String getTitleKey();
    }

    interface SymbolItem extends Item {

        String getUUID();

        String getTitleKey();
    }

    interface DocumentItem extends Item {

        String getSource();

        String getID();

        String getTitleKey();
    }

    interface LatestChangesItem extends Item {

        boolean isShowResults();
    }

    interface NewRevisionsItem extends Item {

        boolean isShowResults();
    }

    /**
     * An item that a menu provider supplies, found by the provider's UUID and a key that the
     * provider serialized.
     */
    interface ProvidedItem extends Item {

        String getProviderUUID();

        String getSerializedKey();
    }

    String getTarget();

    Menu getMenu();

    String getCopiedDocsTarget();

    boolean isGeneratePDF();

    String getTargetRelURL();
}
