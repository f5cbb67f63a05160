/*
 * Builds a menu XML file and its supporting output once the other steps have run. init stores the
 * store, context, menu configuration and a new ImageUtil, all of which execute relies on, so init
 * must run first. execute gathers the published lists, passes them with the store's languages,
 * menu providers and summary cache to MenuXML, and streams the XML to the configured target file.
 * It then writes the images and icons held by the same ImageUtil that MenuXML used. Finally it
 * gives each menu provider the keys of the menu items it supplies, so the provider can publish its
 * own files.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.MenuProvider.MenuKey;
import se.pelrabex.extensions.publish.PublishListProvider.PublishedList;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepMenu;
import se.pelrabex.extensions.publish.custom.step.ConfigStepMenu.Item;
import se.pelrabex.extensions.publish.custom.step.ConfigStepMenu.Menu;
import se.pelrabex.extensions.publish.custom.step.ConfigStepMenu.ProvidedItem;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.Babel;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.ExportContent;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.publish.custom.engine.steps.PostStep;

/**
 * Export step for creating an XML file that describes a menu (tree).
 *
 */
@ConfigStepElement(tagName="menu-xml")
public class MenuStep implements ExportStep, PostStep{

    /** MT store reference*/
    private MTStore store;
    /** save reference*/
    private Context context;
    /** configuration*/
    private ConfigStepMenu config;
    /** image util for this step*/
    private ImageUtil imageUtil;

    @Override
    public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) throws CustomPublishException {
        this.store=store;
        this.context=context;
        // The cast fails with a ClassCastException if the step element was not configured as a
        // ConfigStepMenu.
        this.config=(ConfigStepMenu)config;
        // One ImageUtil serves the whole step; it is handed to MenuXML and written out after the
        // XML.
        imageUtil=new ImageUtil(store);
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("MenuStep.description");
    }
    
    @Override
    public boolean isIndeterminate() {
        return true;
    }

    @Override
    public void execute(SummaryCache cache, ProgressCallback pc) throws Exception {
        // Lists are keyed by ID, so if two lists share an ID the later one replaces the earlier.
        Map<Long,PublishedList> lists = new HashMap<>();
        boolean lockedRevisions = context.getContent().getModelFilters().
            contains(ExportContent.ContentFilter.LOCKED_REVISIONS);
        // Non-revised content counts only when the locked-revisions filter is active; without that
        // filter this stays false whatever isIncludeNonRevised returns.
        boolean includeInitialRevisions = lockedRevisions &&
            context.getContent().isIncludeNonRevised();
        for (PublishedList list : context.getListProvider().findLists(
            lockedRevisions, includeInitialRevisions)){
            lists.put(list.getID(),list);
        }

        MenuXML menuXML = new MenuXML(context,config.getTargetRelURL(),imageUtil,
                store.getCurrentLanguages(),lists,context.getMenuProviders(),
                cache,config.getCopiedDocsTarget(),store.getCurrentRepository(),
                config.isGeneratePDF(), store.getCurrentLanguage());
        try (Writer fileWriter = StepHelper.createWriter(new File(
                context.getOutputDirectory(), config.getTarget()))){
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(fileWriter);
            menuXML.emit(writer,config);
            writer.flush();
            // Closing the StAX writer does not close the underlying stream; the try block closes
            // fileWriter.
            writer.close();
        }

        // This runs after the try block, so the XML file is already closed before images and icons
        // are written.
        imageUtil.writeImages(context.getOutputDirectory());
        imageUtil.writeIcons(context.getOutputDirectory());
        //write source files for provided menu items
        for (MenuProvider provider : context.getMenuProviders()){
            // The whole menu tree is walked again for each provider, and only items carrying this
            // provider's UUID become keys.
            List<MenuKey> keys = getProvidedItems(
                    config.getMenu().getItems()).stream()
                    .filter((item)-> item.getProviderUUID().equals(
                            provider.getProviderUUID()))
                    .map(item->provider.deserializeMenuKey(
                            item.getSerializedKey())).collect(
                                Collectors.toList());
            // Providers that supply no items in this menu are not asked to publish.
            if (!keys.isEmpty())
                provider.publish(context.getOutputDirectory().toPath(),
                        keys,cache.getModelUUIDs(),context.getLanguages());
        }
    }

    /** To get all nested {@link ProvidedItem}*/
    private List<ProvidedItem> getProvidedItems(List<Item> items) {
        List<ProvidedItem> result = new ArrayList<>();
        // Depth-first walk that keeps the item order; nested Menu children are flattened into the
        // result, and other Item kinds are skipped.
        for (Item item : items){
            if (item instanceof Menu) {
                result.addAll(getProvidedItems(((Menu)item).getItems()));
            }else if (item instanceof ProvidedItem){
                result.add((ProvidedItem)item);
            }
        }
        return result;
    }
}
