package gardavel.io.file;

import java.io.File;
import java.util.EventObject;

/**
 * Tells a <code>FileListener</code> what a <code>FileWatcher</code> saw happen to one file. The
 * type is 0 when the file changed, 1 when it was deleted and 2 when it was created.
 */
public class FileEvent extends EventObject
{
  private final File file;

  /**
   * Expected to be 0, 1 or 2 as set by the watcher; no other value is checked here.
   */
  private final byte type;

  /**
   * EventObject throws IllegalArgumentException on a null source, so every event must name its
   * watcher.
   */
  public FileEvent (FileWatcher source, File theFile, byte theType)
  {
    super (source);
    file = theFile;
    type = theType;
  }

  public File getFile ()
  {
    return file;
  }

  public byte getType ()
  {
    return type;
  }
}
