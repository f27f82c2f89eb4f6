/*
 * Callback through which the polling watcher reports created, deleted or changed files.
 */
package gardavel.io.file;

public interface FileListener
{
  /**
   * Runs on the watcher thread, holding its listener-set lock.
   */
  public void handleFileEvent (FileEvent evt);
}
