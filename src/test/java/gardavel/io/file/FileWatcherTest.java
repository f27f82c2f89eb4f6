package gardavel.io.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Another caller watches files through the public calls of <code>FileWatcher</code>.
 */
public class FileWatcherTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder ();

  /**
   * Each test gets its own watcher, apart from the shared Console.FILE_WATCHER.
   */
  private final FileWatcher watcher = new FileWatcher ();

  private final Recorder recorder = new Recorder ();

  private File here;

  private File later;

  @Before
  public void watch () throws Exception
  {
    here = folder.newFile ("here.log");
    later = new File (folder.getRoot (), "later.log");
    watcher.setDelay (20L);
    watcher.addFileListener (recorder);
    watcher.addFiles (new File[] {here, later});
    // Waits out the first pass, which reports here.log as changed and the missing later.log not at
    // all.
    recorder.await ("here.log 0");
  }

  @Test
  public void reportsChangedDeletedAndCreatedFiles () throws Exception
  {
    // The first pass reports the existing file as changed, and the missing one not at all.
    assertEquals (Arrays.asList (new String[] {"here.log 0"}), recorder.events);
    append (later, "new\n");
    recorder.await ("later.log 2");
    // Cleared so the next await matches only events from the append.
    recorder.events.clear ();
    append (here, "more\n");
    recorder.await ("here.log 0");
    assertTrue (here.delete ());
    recorder.await ("here.log 1");
  }

  @Test
  public void removedFileAndListenerGetNoEvents () throws Exception
  {
    File gone = folder.newFile ("gone.log");
    watcher.addFile (gone);
    recorder.await ("gone.log 0");
    recorder.events.clear ();
    // The removal makes the next pass start afresh, which reports every file still watched.
    watcher.removeFile (gone);
    recorder.await ("here.log 0");
    assertFalse (recorder.events.contains ("gone.log 0"));
    watcher.removeFileListener (recorder);
    recorder.events.clear ();
    Recorder other = new Recorder ();
    watcher.addFileListener (other);
    append (here, "more\n");
    other.await ("here.log 0");
    assertTrue (recorder.events.isEmpty ());
  }

  @Test
  public void keepsPollingWhileFilesAreAddedAndRemoved () throws Exception
  {
    // Each call resets the watcher's file list while its thread may be walking it.
    watcher.setDelay (0L);
    // Stops early if the watcher thread died, which the assert below then reports.
    for (int i = 0; i < 5000 && watcher.isAlive (); i++)
    {
      watcher.addFile (new File (folder.getRoot (), i + ".log"));
      // Removes files added earlier, half of them already removed, while the thread keeps polling.
      watcher.removeFile (new File (folder.getRoot (), (i / 2) + ".log"));
    }
    assertTrue (watcher.isAlive ());
    recorder.events.clear ();
    append (here, "more\n");
    recorder.await ("here.log 0");
    // Ends the busy watcher; run() returns on the interrupt.
    watcher.interrupt ();
  }

  static void append (File file, String text) throws IOException
  {
    // Opened to append; close flushes, so the watcher sees the new length.
    FileWriter writer = new FileWriter (file, true);
    writer.write (text);
    writer.close ();
  }

  /**
   * Keeps each event as "name type", in the order it came.
   */
  private class Recorder implements FileListener
  {
    /**
     * Synchronized because the watcher thread adds while the test thread reads and clears.
     */
    final List events = Collections.synchronizedList (new ArrayList ());

    public void handleFileEvent (FileEvent evt)
    {
      events.add (evt.getFile ().getName () + " " + evt.getType ());
    }

    /**
     * Waits, within a bound, for the event; then for the watcher to end the pass that sent it.
     */
    void await (String event) throws InterruptedException
    {
      long end = System.currentTimeMillis () + 10000L;
      while (!events.contains (event) && System.currentTimeMillis () < end)
      {
        Thread.sleep (10L);
      }
      synchronized (watcher.listeners)
      {
        assertTrue (event + " in " + events, events.contains (event));
      }
    }
  }
}
