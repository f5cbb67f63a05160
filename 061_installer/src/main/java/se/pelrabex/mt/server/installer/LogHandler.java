/*
 * Sends java.util.logging output to a temporary text file for the installer's run, then deletes
 * that file at the end. init raises the console handlers to every level and attaches a file
 * handler to the root logger. shutDown closes every root FileHandler before deleting the file.
 * stopLoggingWhenClosing ties shutDown to a frame's windowClosed event.
 */
package se.pelrabex.mt.server.installer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JFrame;

public class LogHandler
{
  private final static Logger INSTALLER_LOGGER = Logger.getLogger("se.pelrabex.mt.server.installer");

  /**
   * Created as an empty temp file when the class loads, so it exists, and shutDown deletes it,
   * even if init never ran.
   */
  public final static Path LOG_FILE = initLogFilePath();

  public static void init() throws IOException
  {
    System.out.println("Logging to " + LOG_FILE);

    //gets a reference to the top level logger
    final var topLevelLogger = Logger.getLogger("");
    //lets the console handlers log every level
    for (var handler: topLevelLogger.getHandlers())
    {
      if (handler instanceof ConsoleHandler consoleHandler)
      {
        consoleHandler.setLevel(Level.ALL);
      }
    }

    //creates and links a file handler to the top level logger
    final var fileHandler = new FileHandler(LOG_FILE.toString(), 1 * 1024 * 1024, 1, true);
    fileHandler.setEncoding("UTF-8");
    fileHandler.setLevel(Level.ALL);
    fileHandler.setFormatter(new SimpleFormatter());
    topLevelLogger.addHandler(fileHandler);

    INSTALLER_LOGGER.setLevel(Level.ALL);
  }

  public static void shutDown()
  {
    INSTALLER_LOGGER.info("Shutting down and closing logger");

    final Logger topLevelLogger = Logger.getLogger("");
    final Handler[] handlers = topLevelLogger.getHandlers();
    if (handlers != null)
    {
      for (Handler handler : handlers)
      {
        // Closing the handler must come before Files.delete. After this, records reach only the
        // console handlers.
        if (handler instanceof FileHandler fh)
        {
          fh.close();
        }
      }
    }

    try
    {
      Files.delete(LOG_FILE);
    } catch (Exception ex)
    {
      INSTALLER_LOGGER.log(Level.SEVERE, "Failed to remove log file", ex);
    }
  }

  public static void stopLoggingWhenClosing(JFrame frame)
  {
    frame.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosed(WindowEvent e)
      {
        shutDown();
      }
    });
  }

  private static Path initLogFilePath()
  {
    try
    {
      // Runs from a static field initializer, so this exception surfaces as an initialization
      // error of LogHandler.
      return Files.createTempFile("mt-server-installer", ".txt");
    } catch (Exception ex)
    {
      throw new RuntimeException("Failed to create temporary log file", ex);
    }
  }
}
