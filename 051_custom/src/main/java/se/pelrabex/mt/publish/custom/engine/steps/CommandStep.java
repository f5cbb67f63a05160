/*
 * Runs an external program with the output directory as its working directory, feeding it a file
 * on standard input and saving its standard output and error to files. execute builds the command
 * line, starts the process, and starts one pump thread per stream. It then waits for the process
 * and joins all pumps. Configured paths that are not absolute are resolved against the context's
 * output directory.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepCommand;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.tools.file.FileUtil;

@ConfigStepElement(tagName = "command")
public class CommandStep implements ExportStep, PostStep { 
	private Context context;
	private ConfigStepCommand config;
	/**
	 * Pump threads started by the current execute; they are joined and cleared at its end so a
	 * later run starts with an empty list.
	 */
	private final List<Thread> pumps = new ArrayList<Thread>();
        
        
        @Override
        public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) throws CustomPublishException {
            this.context = context;
            this.config = (ConfigStepCommand) config;
        }

        
        @Override
	public String getDescription() {
		return "Executing command";
	}

	@Override
	public boolean isIndeterminate() {
		return true;
	}

	
    @Override
	public void execute(SummaryCache cache,ProgressCallback progress) throws Exception {
		List<String> arguments = config.getArguments();
		// One slot for the executable plus one per argument, e.g. exec bin/tool with arguments -v
		// and x gives [<output dir>/bin/tool, -v, x].
		String [] cmd = new String [arguments.size()+1];
		File file = new File(config.getExec());
		if(file.isAbsolute()) {
			cmd[0] = config.getExec();
		}else {
			cmd[0] = new File(context.getOutputDirectory(),config.getExec()).getAbsolutePath();
		}
		
		for(int i=0;i<arguments.size();i++) {
			cmd[i+1] = arguments.get(i);
		}
		
		// A null environment makes the child inherit this process's environment.
		Process proc = Runtime.getRuntime().exec(cmd,null,context.getOutputDirectory());
		
		// Each stream is pumped on its own thread so a full pipe cannot stall the process. The
		// threads are joined after waitFor, so the output files are complete when the step ends.
		input(proc.getOutputStream(), config.getInput());
		output(proc.getErrorStream(), config.getError());
		output(proc.getInputStream(), config.getOutput());
		// The step ends without inspecting the exit code, and pump errors are logged inside the
		// threads, so neither makes execute throw.
		proc.waitFor();
		for(Thread pump : pumps) {
			pump.join();
		}
		pumps.clear();
	}
	
	private void output(InputStream in,final String targetFile) throws IOException {
		final InputStream source = in;
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					OutputStream output = System.out;
					// A missing or blank target sends the stream to System.out.
					if(targetFile==null || targetFile.trim().length()==0) {
						output = System.out;
					}else {
						File file = new File(targetFile);
						if(!file.isAbsolute()) {
							file = new File(context.getOutputDirectory(),targetFile);
						}
						output = new BufferedOutputStream(new FileOutputStream(file));
					}
					try {
						FileUtil.copy(source,output);
						output.flush();
					}finally {
						// Only a stream opened here is closed, so System.out stays usable.
						if(output!=System.out) {
							output.close();
						}
					}
				}catch(Exception ex) {
					Logger.getLogger(CommandStep.this.getClass().getSimpleName()).log(Level.SEVERE, null, ex);
				}finally {
					try {
						// The process stream is closed whether the copy succeeded or not.
						source.close();
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};
		// Registered before start so execute joins it.
		pumps.add(thread);
		thread.start();
	}
	private void input(OutputStream out,final String sourceFile) throws IOException {
		final OutputStream target = out;
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// A null or empty name (not trimmed, unlike output) writes nothing, but the
					// finally block still closes the process's input so it sees end of input.
					if(sourceFile==null || sourceFile.length()==0) {
					}else {
						File file = new File(sourceFile);
						if(!file.isAbsolute()) {
							file = new File(context.getOutputDirectory(),sourceFile);
						}
						
						InputStream input = new BufferedInputStream(new FileInputStream(file));
						try {
							FileUtil.copy(input,target);
						}finally {
							input.close();
						}
					}
				}catch(Exception ex) {
					Logger.getLogger(CommandStep.this.getClass().getSimpleName()).log(Level.SEVERE, null, ex);
				}finally {
					try {
						target.close();
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};
		pumps.add(thread);
		thread.start();
	}
	
}
