/*
 * Applies one XSLT stylesheet to every file under the output directory whose relative path matches
 * the configured input pattern, and writes each result to a path built from the configured output
 * template. The stylesheet bytes are read once, and each matched file becomes a task on a
 * five-thread pool that compiles its own Transformer from those bytes. The execute method then
 * waits on every task's future, so a failing transformation surfaces as an exception from execute.
 * Worker threads share the progress callback and counter, and they synchronize on the executor
 * service. Input is parsed with namespace and XInclude support, through a resolver that waits for
 * missing local files and returns an empty symbol element for missing symbol paths. The init
 * method must run before execute, because it sets the context and config.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepTransform;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.Babel;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.tools.file.FileUtil;

@ConfigStepElement(tagName = "transform")
public class TransformerStep implements ExportStep, PostStep {
	private Context context;
	private ConfigStepTransform config;
	/**
	 * These five worker threads serve all transformations, and execute shuts them down when it
	 * ends.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(5);
	private ProgressCallback progress;
	/**
	 * Only updateProgress changes count, under the executor lock. totalCount is the number of
	 * matched input files and is set at the start of execute.
	 */
	private int count;
	private int totalCount;

	@Override
	public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets)
			throws CustomPublishException {
		this.context = context;
		this.config = (ConfigStepTransform) config;
	}

	@Override
	public void execute(SummaryCache cache, ProgressCallback progress) throws Exception {
		// Every task gets this one factory and uses it only to compile its own Transformer.
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// The stylesheet is held in memory so that each task can open its own ByteArrayInputStream
		// over the same bytes.
		byte[] stylesheetInput = readStyleSheet();
		List<File> inputFiles = getInputXMLFiles();
		totalCount = inputFiles.size();
		count = 0;
		// The callback is kept in a field so that worker threads can reach it through isAborted
		// and updateProgress.
		this.progress = progress;
		List<Future<?>> futures = new ArrayList<>();
		for (File input : inputFiles) {
			// Abort is checked before each submission. shutdownNow interrupts running tasks and
			// drops queued ones, and execute returns without waiting on the futures.
			if (isAborted()) {
				executorService.shutdownNow();
				return;
			}
			futures.add(executorService.submit(() -> {
				try {
					transform(input, stylesheetInput, transformerFactory);
				}
				catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}));
		}
		// shutdown lets the tasks already submitted finish, but it accepts no new ones.
		executorService.shutdown();
		for (Future<?> future : futures) {
			// get blocks until the task ends and rethrows a task's RuntimeException wrapped in an
			// ExecutionException, so the first failing file in list order ends execute.
			future.get();
		}
	}

	private byte[] readStyleSheet() throws IOException {
		// The template is resolved against the output directory; for example, "xsl/page.xsl" opens
		// outputDir/xsl/page.xsl.
		try (InputStream stream = new FileInputStream(new File(context.getOutputDirectory(), config.getTemplate()))) {
			return FileUtil.readBytes(stream);
		}
	}

	private boolean isAborted() {
		synchronized (executorService) {
			return progress != null && progress.isUserAborting();
		}
	}

	private void updateProgress() {
		synchronized (executorService) {
			if (progress != null) {
				// The percentage is reported before count is incremented, so with totalCount 4 the
				// calls report 0, 25, 50 and 75.
				progress.stepProgress((int) (((float) count++) / totalCount * 100f));
			}
		}
	}

	private List<File> getInputXMLFiles() {
		List<File> inputXMLFiles = new ArrayList<>();
		List<File> allFilesInOutputDir = collectInputFiles(context.getOutputDirectory());
		// The configured input is a regular expression matched against the slash-separated path
		// relative to the output directory.
		Pattern inputXMLFilePattern = Pattern.compile(config.getInput());
		for (File file : allFilesInOutputDir) {
			try {
				String name = getPathName(context.getOutputDirectory(), file);
				Matcher match = inputXMLFilePattern.matcher(name);
				// An exact text match also counts, which covers regex characters in file names;
				// for example, pattern "a+b.xml" fails as a regex against "a+b.xml" but equals it.
				if (name.equals(inputXMLFilePattern.pattern()) || match.matches()) {
					inputXMLFiles.add(file);
				}
			}
			catch (IOException ex) {
				// A failed path lookup only skips that file; the remaining files are still
				// checked.
				Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, "Failed to list files", ex);
			}
		}
		return inputXMLFiles;
	}

	private String getPathName(File base, File file) throws IOException {
		// A file outside base gets "", which matches only an empty pattern or one that accepts the
		// empty string.
		if (!file.getAbsolutePath().startsWith(base.getAbsolutePath())) {
			return "";
		}
		String path = file.getName();
		file = file.getParentFile();
		// Walks up the parents and prefixes each directory name until it reaches base; for
		// example, base /out and file /out/a/b/c.xml give "a/b/c.xml".
		while (!file.equals(base)) {
			path = file.getName() + "/" + path;
			file = file.getParentFile();
		}
		return path;
	}

	/**
	 * Depth-first recursion collects every non-directory entry. listFiles returns null for paths
	 * it cannot list, and that yields an empty list.
	 */
	private static List collectInputFiles(File dir) {
		List<File> result = new ArrayList<>();
		File[] list = dir.listFiles();
		if (list != null) {
			for (File file : list) {
				if (file.isDirectory()) {
					result.addAll(collectInputFiles(file));
				}
				else {
					result.add(file);
				}
			}
		}
		return result;
	}

	private File getOutputFile(File input, File outputDir) {
		String name = input.getName();
		// Only the last extension is stripped: "report.v2.xml" gives "report.v2", and a name
		// without a dot stays whole.
		if (name.contains(".")) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		Map<String, String> map = new HashMap<>();
		map.put("name", name);
		String output = context.substituteEnviromentVariablesLegacy(config.getOutput(), map);
		// Drops the first ".xml" from a doubled ending, so "doc.xml.xml" becomes "doc.xml" and
		// "doc.xml.xml.html" becomes "doc.xml.html".
		if (output.endsWith(".xml.xml") || output.endsWith(".xml.xml.html")) {
			output = output.replaceFirst("\\.xml", "");
		}
		return new File(outputDir, output);
	}

	private void transform(File input, byte[] stylesheetInput, TransformerFactory factory) {
		// Checked again inside the task, so queued files do nothing once the user aborts.
		if (isAborted()) {
			return;
		}
		// Progress is counted when a file starts, not when it finishes.
		updateProgress();
		File output = getOutputFile(input, context.getOutputDirectory());
		output.getParentFile().mkdirs();
		try {
			// Each task gets a fresh Transformer, because Transformer objects are not meant to be
			// shared between threads, and each one sets its own parameters.
			transform(factory.newTransformer(new StreamSource(new ByteArrayInputStream(stylesheetInput))), input,
					  output);
		}
		catch (ParserConfigurationException | SAXException | IOException | TransformerException ex) {
			// Wrapping the error makes the task fail, and execute's future.get then rethrows it.
			throw new RuntimeException(ex);
		}
	}

	private void transform(Transformer transf, File input, File output) throws ParserConfigurationException, SAXException, IOException, TransformerException {
		SAXParserFactory saxFactory = SAXParserFactory.newInstance();
		saxFactory.setNamespaceAware(true);
		saxFactory.setXIncludeAware(true);
		SAXParser parser = saxFactory.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		reader.setEntityResolver(new LoggingEntityResolver(input));
		Source xmlSource = new SAXSource(reader, new InputSource(new FileInputStream(input)));
		// The system ID lets relative references in the input, such as include hrefs, resolve
		// against the input file's location.
		xmlSource.setSystemId(input.toURI().toASCIIString());
		Map<String, String> parameters = config.getParameters();
		for (String attr : parameters.keySet()) {
			String value = parameters.get(attr);
			transf.setParameter(attr, value);
		}
		// Set after the configured parameters, so it replaces any configured parameter named
		// outputfile. It holds only the file name, without its directory.
		transf.setParameter("outputfile", output.getName());
		if (input.equals(output)) {
			// transforming in place: buffer the result before overwriting the input
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			transf.transform(xmlSource, new StreamResult(baos));
			Files.write(output.toPath(), baos.toByteArray());
		}
		else {
			transf.transform(xmlSource, new StreamResult(output));
		}
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("TransformerStep.description");
	}

	@Override
	public boolean isIndeterminate() {
		// False because this step reports percentages through stepProgress.
		return false;
	}

	/**
	 * A null return lets the parser resolve the entity the default way. Only a missing file whose
	 * path contains "/symbols/" gets a substitute source.
	 */
	private static class LoggingEntityResolver implements EntityResolver {
		private final File file;

		private LoggingEntityResolver(File input) {
			file = input;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			if (systemId != null) {
				try {
					URL url = new URL(systemId);
					// URLs that are not file URLs are left to default resolution.
					if (!"file".equals(url.getProtocol())) {
						return null;
					}
					Path path = Paths.get(url.toURI());
					// Files that exist, including ones that appear during the wait, go to default
					// resolution.
					if (checkIfExist(path)) {
						return null;
					}
					logMissingFile(path);
					if (!systemId.contains("/symbols/")) {
						return null;
					}
					Logger.getLogger(LoggingEntityResolver.class.getName()).log(Level.SEVERE, "Failed to write symbol. Returning empty.");
					// The stub is an empty symbol element carrying the original system ID.
					InputSource source = new InputSource(new StringReader(STUB));
					source.setSystemId(systemId);
					return source;
				}
				catch (MalformedURLException ex) {
					Logger.getLogger(TransformerStep.class.getName()).log(Level.SEVERE,
																		  "Failed to resolve " + systemId);
					return null;
				}
				catch (Throwable t) {
					Logger.getLogger(TransformerStep.class.getName()).log(Level.SEVERE,
																		  "Failed to resolve " + systemId);
					return null;
				}
			}
			else {
				Logger.getLogger(TransformerStep.class.getName()).log(Level.SEVERE,
																	  "systemId was null");
				return null;
			}
		}

		/**
		 * Runs on the parsing worker thread and waits up to about 10.5 seconds, in steps of 0.5 s
		 * and then 10 s. An interrupt, as sent by shutdownNow, ends the wait with false.
		 */
		private boolean checkIfExist(Path file) {
			if (Files.exists(file)) {
				return true;
			}
			try {
				Logger.getLogger(TransformerStep.class.getName()).log(Level.SEVERE,
																	  "Did not exist (first try): " + file);
				Thread.sleep(500);
				if (Files.exists(file)) {
					return true;
				}
				Logger.getLogger(TransformerStep.class.getName()).log(Level.SEVERE,
																	  "Did not exist (second try): " + file);
				Thread.sleep(10000);
				return Files.exists(file);
			}
			catch (InterruptedException ex) {
				Logger.getLogger(LoggingEntityResolver.class.getName()).log(Level.INFO, null, ex);
			}
			return false;
		}

		private void logMissingFile(Path missingIncludedFile) {
			try {
				// Logs the whole text of the including input file to help diagnose the missing
				// include. If it cannot be read, that is only logged.
				String content = Files.readAllLines(file.toPath()).stream().collect(Collectors.joining("\n"));
				Logger.getLogger(LoggingEntityResolver.class.getName()).log(Level.INFO, String.format("In file %s xincluded pointed to missing file %s. Content is: %s", file, missingIncludedFile, content));
			}
			catch (Exception ex) {
				Logger.getLogger(LoggingEntityResolver.class.getName()).log(Level.SEVERE, "Failed to log error message", ex);
			}
		}

		private static String STUB = "<symbol xmlns:xi=\"http://www.w3.org/2001/XInclude\"></symbol>";
	}
}
