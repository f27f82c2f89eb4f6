package gardavel.io.file;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Polling thread that compares each file's modification time and length against the previous pass,
 * then reports creations, changes and deletions.
 */
public class FileWatcher extends Thread
{
  protected final Set listeners = new HashSet (1);

  private final Set fileSet = Collections.synchronizedSet (new HashSet ());

  private volatile File[] files;

  private volatile long delay = 1000L;

  private boolean keepRunning = true;

  public FileWatcher ()
  {
    // Polling begins as soon as the watcher is constructed.
    start ();
  }

  public void setDelay (long theDelay)
  {
    delay = theDelay;
  }

  public long getDelay ()
  {
    return delay;
  }

  public void addFiles (File[] list)
  {
    for (int i = 0, n = list.length; i < n; i++)
    {
      fileSet.add (list [i]);
    }
    // A null snapshot tells run() to rebuild its arrays on the next pass.
    files = null;
  }

  public void removeFiles (File[] list)
  {
    for (int i = 0, n = list.length; i < n; i++)
    {
      fileSet.remove (list [i]);
    }
    files = null;
  }
  
  public void addFile (File theFile)
  {
    fileSet.add (theFile);
    files = null;
  }
  
  public void removeFile (File theFile)
  {
    fileSet.remove (theFile);
    files = null;
  }
  
  public void addFileListener (FileListener listener)
  {
    synchronized (listeners)
    {
      listeners.add (listener);
    }
  }
  
  public void removeFileListener (FileListener listener)
  {
    synchronized (listeners)
    {
      listeners.remove (listener);
    }
  }
  
  protected void notifyFileListeners (FileEvent[] evts)
  {
    synchronized (listeners)
    {
      // The lock is held while listeners run, so adding or removing a listener waits until the
      // notification finishes.
      Iterator listenerSetIter = listeners.iterator ();
      while (listenerSetIter.hasNext ())
      {
        FileListener listener = (FileListener)listenerSetIter.next ();
        for (int i = 0, n = evts.length; i < n; i++)
        {
          if (evts [i] != null)
          {
            listener.handleFileEvent (evts [i]);
          }
        }
      }
    }
  }
  
  public final void run ()
  {
    long[] lastModifiedArray = null;
    long[] sizeArray = null;
    FileEvent[] events = null;
    while (keepRunning)
    {
      boolean isFirstFileCheck = false;
      // The pass walks its own copy, as addFile and removeFile may reset the field meanwhile.
      File[] files = this.files;
      if (files == null)
      {
        // A rebuild discards the earlier state. On that first pass every existing file differs
        // from the zeroed arrays and reports a change (type 0), while missing files report
        // nothing. Holding the set's lock, no file can be added between the copy and the
        // field's update without resetting the field again.
        synchronized (fileSet)
        {
          files = this.files = (File[])fileSet.toArray (new File [fileSet.size ()]);
        }
        lastModifiedArray = new long [files.length];
        sizeArray = new long [files.length];
        events = new FileEvent [files.length];
        isFirstFileCheck = true;
      }
      boolean foundEvents = false;
      for (int i = 0, n = files.length; i < n; i++)
      {
        // Events sent this pass are replaced on the next one, and slots left null are skipped by
        // notifyFileListeners.
        events [i] = null;
        // A missing file reports zero for both time and length, and that zero is what marks it as
        // absent on the next pass.
        long lastModified = files [i].lastModified ();
        long size = files [i].length ();
        if (files [i].exists ())
        {
          if (lastModifiedArray [i] <= 0 && !isFirstFileCheck)
          {
            // file created...
            events [i] = new FileEvent (
              this, files [i], (byte) 2);
          }
          else if (lastModifiedArray [i] != lastModified || 
              sizeArray [i] != size)
          {
            // file changed...
            events [i] = new FileEvent (
              this, files [i], (byte) 0);
          }
          // ELSE: file unchanged...
        }
        else if (lastModifiedArray [i] > 0)
        {
          // file doesn't exist, and it just got deleted...
          events [i] = new FileEvent (
            this, files [i], (byte) 1);
        }
        // ELSE: file still doesn't exist...
        lastModifiedArray [i] = lastModified;
        sizeArray [i] = size;
        if (events [i] != null)
        {
          // if something changed to generate a new event, then
          // some listeners should probably do something about
          // the changes...
          foundEvents = true;
        }
      }
      if (foundEvents)
      {
        notifyFileListeners (events);
      }
      try
      {
        // A negative delay throws IllegalArgumentException, which ends the thread just as an
        // interrupt does.
        sleep (delay);
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace ();
        return;
      }
      catch (IllegalArgumentException ex)
      {
        ex.printStackTrace ();
        return;
      }
    }
  }
  
  protected void finalize () throws Throwable
  {
    // Stops the loop after its current pass.
    keepRunning = false;
    super.finalize ();
  }
}
