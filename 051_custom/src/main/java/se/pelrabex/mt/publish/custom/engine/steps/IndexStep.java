/*
 * Writes an XML index whose root element holds one XInclude include element for each matching file
 * in a source directory. execute resolves the source directory and target file against the output
 * directory when they are relative. It stops with a warning if the directory is absent, and
 * otherwise writes the document through a StAX writer in UTF-8. toPath turns each included file
 * into an href relative to the index file's directory when the file lies below it.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepIndex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;

@ConfigStepElement(tagName = "index")
public class IndexStep implements ExportStep, PostStep {
	
	private Context context;
	private ConfigStepIndex config;
        
        @Override
        public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) throws CustomPublishException {
            this.context = context;
            this.config = (ConfigStepIndex) config;
        }

        @Override
	public String getDescription() {
		return "Writing index";
	}
	
	@Override
	public boolean isIndeterminate() {
		return true;
	}

	@Override
	public void execute(SummaryCache cache,ProgressCallback progress) throws Exception {
        File dir = new File(config.getSourceDir());
        if(!dir.isAbsolute()) {
                dir = new File(context.getOutputDirectory(),config.getSourceDir());
        }

        if(!dir.exists()) {
                Logger.getLogger(getClass().getSimpleName()).log(Level.WARNING, "Trying to create index on a non existing directory: {0}",dir.getAbsolutePath());
                return;
        }

        File xml = new File(config.getTargetFile());
        if(!xml.isAbsolute()) {
                xml = new File(context.getOutputDirectory(),config.getTargetFile());
        }
        // Creates the index file's directories so opening the stream does not fail on a new path.
        xml.getParentFile().mkdirs();
        
        // The writer's encoding matches the UTF-8 declared in the document header.
        Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xml),"UTF-8"));
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(w);
            writer.writeStartDocument("UTF-8", "1.0");

            writer.writeStartElement("index");
            writer.writeNamespace("xi", "http://www.w3.org/2001/XInclude");
            // Only the top level of the directory is listed, not subdirectories; File.listFiles
            // gives no guaranteed order, so include order can vary.
            for(File file : dir.listFiles()) {
                // The name is lower-cased before the check, so a configured ending with capital
                // letters never matches.
                if(file.isFile() && file.getName().toLowerCase().endsWith(config.getFileEnding())) {
                    writer.writeStartElement("http://www.w3.org/2001/XInclude","include");
                    writer.writeAttribute("href", toPath(file, xml));
                    writer.writeEndElement();
                }
            }
            writer.writeEndElement();
            writer.writeEndDocument();

            writer.flush();
            writer.close();
        }finally {
            // Closing a StAX writer does not close the underlying Writer, so w is closed here as
            // well.
            w.close();
        }
	}

	/**
	 * Walks up from the file's directory, prepending each name, until it reaches the index file's
	 * directory; e.g. for out/index.xml and out/a/b.xml, out/a does not match so the prefix
	 * becomes a/, then out matches, giving a/b.xml.
	 */
	private String toPath(File file,File targetXMLFile) {
            File current = file.getParentFile();
            String dirPrefix = "";


            while(current != null) {
                if(current.equals(targetXMLFile.getParentFile())) {
                    return dirPrefix+file.getName();
                }else {
                    dirPrefix = current.getName() + "/" + dirPrefix;
                    current = current.getParentFile();
                }
            }


            // A file outside the index directory gets its absolute path with backslashes turned
            // into forward slashes.
            return file.getAbsolutePath().replace("\\","/");
	}

	
}
