/*
 * Drives Console windows the way a user would: menu items are fired as events, modal dialogs are
 * shown on the event thread and closed from a helper thread, and a child JVM runs the actions that
 * end the process. Every window registers with the shared Console.FILE_WATCHER, so its delay is
 * set once for the class and restored by any test that changes it. The watcher updates the output
 * areas from its own thread, so most checks poll the text until it matches or ten seconds pass.
 * Menu items are found by label across the whole menu bar.
 */
package gardavel.io.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What a user does with the windows, through real windows that share
 * <code>Console.FILE_WATCHER</code>. Windows shown here stay open: closing the last one would end
 * this process, so Exit and closing the last window run in a child process.
 */
public class ConsoleTest
{
  /**
   * Each test gets a fresh folder, which is removed after the test; child() also writes its
   * captured output file here.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder ();

  @BeforeClass
  public static void shortDelay ()
  {
    // Runs once before any test, so polling every 50 ms keeps the waits short; tests that change
    // the delay set it back to this value.
    Console.FILE_WATCHER.setDelay (50L);
  }

  @Test
  public void mainOpensOneWindowPerFileWithTheGivenDelay () throws Exception
  {
    File a = write ("a.log", "alpha\n");
    File b = write ("b.log", "beta\n");
    // main reads the delay from this property and the assertion expects it unchanged, 40 gives 40,
    // while the Properties dialog below scales its field by 1000.
    System.setProperty ("delay", "40");
    try
    {
      Console.main (new String[] {a.getPath (), b.getPath ()});
    }
    finally
    {
      // Cleared in finally so a failing main cannot leave the property set for the other test that
      // calls main.
      System.clearProperty ("delay");
    }
    assertEquals (40L, Console.FILE_WATCHER.getDelay ());
    // Windows are found by the file's canonical path, the title a window takes after opening that
    // file.
    waitForText ((Console)windows (a.getCanonicalPath ()).get (0), "alpha\n");
    waitForText ((Console)windows (b.getCanonicalPath ()).get (0), "beta\n");
  }

  @Test
  public void mainWithNoFileAndABadDelayOpensOneEmptyWindow ()
  {
    // Windows from earlier tests stay open under the same title, so only the increase is checked.
    int before = windows (Console.NO_FILE_TITLE).size ();
    long delay = Console.FILE_WATCHER.getDelay ();
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream ();
    // Swapping System.err captures the warning; autoflush true puts each printed line into the
    // buffer at once.
    System.setErr (new PrintStream (printed, true));
    System.setProperty ("delay", "abc");
    try
    {
      Console.main (new String [0]);
    }
    finally
    {
      System.setErr (err);
      System.clearProperty ("delay");
    }
    assertTrue (printed.toString ().contains ("Delay property not understood."));
    // A delay that cannot be parsed leaves the shared watcher's delay as it was.
    assertEquals (delay, Console.FILE_WATCHER.getDelay ());
    assertEquals (before + 1, windows (Console.NO_FILE_TITLE).size ());
  }

  @Test
  public void followsAppendsDeletionAndRecreation () throws Exception
  {
    File file = write ("follow.log", "one\n");
    Console console = follow (file, "one\n");
    FileWatcherTest.append (file, "two\n");
    waitForText (console, "one\ntwo\n");
    assertTrue (file.delete ());
    // After deletion the window is emptied, and after recreation it shows only the new file's
    // text, not the old text with the new appended.
    waitForText (console, "");
    write ("follow.log", "three\n");
    waitForText (console, "three\n");
  }

  @Test
  public void openFollowsTheChosenFileAndCancelKeepsTheCurrentOne () throws Exception
  {
    File first = write ("first.log", "first\n");
    File second = write ("second.log", "second\n");
    Console console = follow (first, "first\n");
    // A null file cancels the dialog, so the title must still name the first file.
    choose (console, null);
    assertEquals (first.getCanonicalPath (), console.getTitle ());
    choose (console, second);
    assertEquals (second.getCanonicalPath (), console.getTitle ());
    waitForText (console, "second\n");
  }

  @Test
  public void newWindowOpensAnotherEmptyWindow ()
  {
    Console console = new Console ();
    console.showFrame ();
    int before = windows (Console.NO_FILE_TITLE).size ();
    fire (console, "New Window");
    assertEquals (before + 1, windows (Console.NO_FILE_TITLE).size ());
  }

  @Test
  public void exitAndClosingTheLastWindowEndTheProcess () throws Exception
  {
    // Closing one of two windows leaves the process running, and the child prints the status line;
    // Exit prints nothing, so its trimmed output is empty.
    assertEquals ("one window closed, still running", child ("close"));
    assertEquals ("", child ("exit"));
  }

  @Test
  public void selectAllAndCopyPutTheTextOnTheClipboard () throws Exception
  {
    Console console = follow (write ("copy.log", "copy me\n"), "copy me\n");
    fire (console, "Select All");
    assertEquals ("copy me\n", console.outputArea.getSelectedText ());
    fire (console, "Copy");
    // Reads the system clipboard as a string, so this test needs a clipboard the JVM can reach.
    assertEquals ("copy me\n", Toolkit.getDefaultToolkit ().getSystemClipboard ()
        .getData (DataFlavor.stringFlavor));
  }

  @Test
  public void clearEmptiesTheWindowAndKeepsFollowing () throws Exception
  {
    File file = write ("clear.log", "old\n");
    Console console = follow (file, "old\n");
    fire (console, "Clear");
    assertEquals ("", console.outputArea.getText ());
    FileWatcherTest.append (file, "new\n");
    waitForText (console, "new\n");
  }

  @Test
  public void tailAppendsWhatTheFileGainedAndScrollsToTheEnd () throws Exception
  {
    File file = write ("tail.log", "one\n");
    Console console = follow (file, "one\n");
    // Pausing first keeps the watcher from taking the appended text, so only Tail can bring it in.
    pause (console, true);
    fire (console, "Clear");
    FileWatcherTest.append (file, "two\n");
    fire (console, "Tail");
    assertEquals ("two\n", console.outputArea.getText ());
    // "two\n" is 4 characters long, so a caret at 4 is the end of the text.
    assertEquals (4, console.outputArea.getCaretPosition ());
  }

  @Test
  public void refreshReadsTheWholeFileAgain () throws Exception
  {
    Console console = follow (write ("refresh.log", "whole\n"), "whole\n");
    fire (console, "Clear");
    fire (console, "Refresh");
    assertEquals ("whole\n", console.outputArea.getText ());
  }

  @Test
  public void pauseStopsTakingChangesUntilUnticked () throws Exception
  {
    File file = write ("pause.log", "a\n");
    Console paused = follow (file, "a\n");
    Console witness = follow (file, "a\n");
    pause (paused, true);
    FileWatcherTest.append (file, "b\n");
    // The witness showing b proves the watcher's pass reached this file.
    waitForText (witness, "a\nb\n");
    // Holding the listeners lock waits for the watcher to end that pass, so the paused window's
    // text is read after the pass, not in the middle of it.
    synchronized (Console.FILE_WATCHER.listeners)
    {
      assertEquals ("a\n", paused.outputArea.getText ());
    }
    pause (paused, false);
    FileWatcherTest.append (file, "c\n");
    waitForText (paused, "a\nb\nc\n");
  }

  @Test
  public void propertiesOkayAppliesTheDelayFontSizeAndMaxCharsBack () throws Exception
  {
    File file = write ("properties.log", "hello\n");
    Console console = follow (file, "hello\n");
    try
    {
      // The delay field is scaled by 1000, so "1" gives 1000, and the font size becomes 20.
      properties (console, "1", "20", "3", true);
      assertEquals (1000L, Console.FILE_WATCHER.getDelay ());
      assertEquals (20, console.outputArea.getFont ().getSize ());
      // Only the newest 3 characters are kept before the appended text.
      FileWatcherTest.append (file, "x\n");
      // "hello\n" is 6 characters; keeping the newest 3 leaves "lo\n", and appending "x\n" gives
      // "lo\nx\n".
      waitForText (console, "lo\nx\n");
    }
    finally
    {
      // Restores the class delay even when an assertion fails, since later tests share the
      // watcher.
      Console.FILE_WATCHER.setDelay (50L);
    }
  }

  @Test
  public void propertiesWithABadFieldOrCancelApplyNothing () throws Exception
  {
    Console console = new Console ();
    console.showFrame ();
    long delay = Console.FILE_WATCHER.getDelay ();
    Font font = console.outputArea.getFont ();
    // The last field fails after the others parsed.
    properties (console, "7", "30", "", true);
    // Cancel with all fields valid must apply nothing as well.
    properties (console, "7", "30", "9", false);
    assertEquals (delay, Console.FILE_WATCHER.getDelay ());
    // The font is compared by equality with the one captured before either dialog ran.
    assertEquals (font, console.outputArea.getFont ());
  }

  private File write (String name, String text) throws IOException
  {
    File file = new File (folder.getRoot (), name);
    Files.write (file.toPath (), text.getBytes ());
    return file;
  }

  /**
   * Shows a new window on the file, as File > Open leaves it (opened on the event thread), once it
   * shows the text.
   */
  private static Console follow (final File file, String text) throws Exception
  {
    // The window is shown before the file is opened, matching the order File > Open follows.
    final Console console = new Console ();
    console.showFrame ();
    // invokeAndWait runs openFile on the event thread and returns only once it has finished.
    EventQueue.invokeAndWait (new Runnable ()
    {
      public void run ()
      {
        console.openFile (file);
      }
    });
    waitForText (console, text);
    return console;
  }

  private static void waitForText (Console console, String text) throws InterruptedException
  {
    // On timeout the final assertEquals fails and reports the text the window actually held.
    long end = System.currentTimeMillis () + 10000L;
    while (!text.equals (console.outputArea.getText ()) && System.currentTimeMillis () < end)
    {
      Thread.sleep (10L);
    }
    assertEquals (text, console.outputArea.getText ());
  }

  private static void waitForShowing (Window window) throws InterruptedException
  {
    long end = System.currentTimeMillis () + 10000L;
    while (!window.isShowing () && System.currentTimeMillis () < end)
    {
      Thread.sleep (10L);
    }
    assertTrue (window.isShowing ());
  }

  /**
   * The shown windows with this title, oldest first.
   */
  private static List windows (String title)
  {
    List windows = new ArrayList ();
    Frame[] frames = Frame.getFrames ();
    for (int i = 0; i < frames.length; i++)
    {
      // Frame.getFrames can also return hidden frames, so only visible Console frames with the
      // exact title are counted.
      if (frames [i] instanceof Console && frames [i].isVisible () && title.equals (frames [i].getTitle ()))
      {
        windows.add (frames [i]);
      }
    }
    return windows;
  }

  static MenuItem item (Console console, String label)
  {
    MenuBar menuBar = console.getMenuBar ();
    for (int i = 0; i < menuBar.getMenuCount (); i++)
    {
      Menu menu = menuBar.getMenu (i);
      for (int j = 0; j < menu.getItemCount (); j++)
      {
        // The first item with this label is returned, searching menus left to right.
        if (label.equals (menu.getItem (j).getLabel ()))
        {
          return menu.getItem (j);
        }
      }
    }
    // fail throws, so the null return is never reached.
    fail ("no menu item " + label);
    return null;
  }

  /**
   * Fires the menu item through its own listeners, as a click does.
   */
  static void fire (Console console, String label)
  {
    MenuItem item = item (console, label);
    // Dispatching on the item runs its action listeners on the calling thread, so the action has
    // finished when this returns.
    item.dispatchEvent (new ActionEvent (item, ActionEvent.ACTION_PERFORMED, label));
  }

  private static void pause (Console console, boolean state)
  {
    CheckboxMenuItem item = (CheckboxMenuItem)item (console, "Pause");
    // setState alone notifies no listeners, so the ItemEvent is dispatched as well.
    item.setState (state);
    item.dispatchEvent (new ItemEvent (item, ItemEvent.ITEM_STATE_CHANGED, "Pause",
        state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
  }

  /**
   * Fires a menu item that shows a modal dialog on the event thread, as a click does, from a thread
   * of its own that ends when the item's action does.
   */
  private static Thread fireAside (final Console console, final String label)
  {
    // A modal dialog blocks the invokeAndWait that fired it until it closes, so the firing runs on
    // a separate thread while the test thread waits for the dialog and closes it.
    Thread thread = new Thread ()
    {
      public void run ()
      {
        try
        {
          EventQueue.invokeAndWait (new Runnable ()
          {
            public void run ()
            {
              fire (console, label);
            }
          });
        }
        catch (Exception ex)
        {
          // run cannot throw checked exceptions, so failures from invokeAndWait are rethrown
          // unchecked and end this thread.
          throw new RuntimeException (ex);
        }
      }
    };
    thread.start ();
    return thread;
  }

  /**
   * Closes the modal dialog until the thread that showed it ends: a close that comes before the
   * dialog starts blocking is lost.
   */
  private static void close (Thread shower, Runnable closer) throws InterruptedException
  {
    long end = System.currentTimeMillis () + 10000L;
    while (shower.isAlive () && System.currentTimeMillis () < end)
    {
      // The close is retried every 100 ms until the showing thread ends, for at most ten seconds.
      closer.run ();
      shower.join (100L);
    }
    assertFalse (shower.isAlive ());
  }

  /**
   * File > Open, choosing the file in the dialog, or cancelling it when the file is null.
   */
  private static void choose (final Console console, final File file) throws InterruptedException
  {
    Thread opener = fireAside (console, "Open");
    // The dialog must be showing before any close attempt.
    waitForShowing (console.fileDialog);
    close (opener, new Runnable ()
    {
      public void run ()
      {
        if (file != null)
        {
          // The directory is set only when choosing a file; a null file name makes the dialog read
          // as cancelled.
          console.fileDialog.setDirectory (file.getParent ());
        }
        console.fileDialog.setFile (file == null ? null : file.getName ());
        // Hiding the dialog ends its modal show, so the Open action continues with whatever file
        // is set.
        console.fileDialog.hide ();
      }
    });
  }

  /**
   * View > Properties, filling in the three fields, then pressing Okay or Cancel.
   */
  private static void properties (Console console, String delay, String fontSize, String maxChars,
      boolean okay) throws InterruptedException
  {
    Thread shower = fireAside (console, "Properties");
    // The dialog is taken from the console's field and then waited on until it shows.
    Console.PreferencesDialog dialog = console.preferencesDialog;
    waitForShowing (dialog);
    dialog.delayField.setText (delay);
    dialog.fontSizeField.setText (fontSize);
    dialog.maxCharsDisplayedField.setText (maxChars);
    // Declared final so the anonymous closer can use it.
    final Button button = okay ? dialog.okayButton : dialog.cancelButton;
    close (shower, new Runnable ()
    {
      public void run ()
      {
        // Pressing the button is simulated with an ActionEvent, retried by close until the
        // Properties action returns.
        button.dispatchEvent (new ActionEvent (button, ActionEvent.ACTION_PERFORMED, button.getLabel ()));
      }
    });
  }

  /**
   * Runs <code>ConsoleChild</code> in a new process that must end with code 0 within a bound, and
   * returns what it printed.
   */
  private String child (String mode) throws Exception
  {
    File output = folder.newFile ();
    // The child runs with this JVM's own java executable and class path, so it loads the same
    // classes.
    Process process = new ProcessBuilder (new String[] {
        System.getProperty ("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty ("java.class.path"), ConsoleChild.class.getName (), mode})
        .redirectOutput (output).start ();
    // Waits up to 30 seconds; destroyForcibly then ensures no child process is left running if it
    // hung.
    boolean ended = process.waitFor (30L, TimeUnit.SECONDS);
    process.destroyForcibly ();
    assertTrue (mode + " ended the process", ended);
    assertEquals (0, process.exitValue ());
    // trim drops the line end that println adds.
    return new String (Files.readAllBytes (output.toPath ())).trim ();
  }
}
