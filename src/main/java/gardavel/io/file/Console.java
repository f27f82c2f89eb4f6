package gardavel.io.file;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * <p>
 * This is a simple tail equivalent for displaying the changes that occur to a
 * text file.
 * </p>
 */
public class Console extends Frame implements FileListener
{
  /**
   * The <code>Frame</code> title to use when no file has been opened.
   */
  protected static final String NO_FILE_TITLE = "File Watcher";

  /**
   * The one and only <code>FileWatcher</code> instance.
   */
  protected static final FileWatcher FILE_WATCHER = new FileWatcher();

  /**
   * A simple counter to help us know when the last window goes closed.
   */
  private static int counter = 0;

  /**
   * The file being followed; this may be <code>null</code>.
   */
  protected File file;

  /**
   * The <code>TextArea</code> where the file's contents displayed.
   */
  protected TextArea outputArea;

  /**
   * The <code>FileDialog</code> associated with the frame.
   */
  protected FileDialog fileDialog;
  
  /**
   * The <code>PreferencesDialog</code> associated with the frame.
   */
  protected PreferencesDialog preferencesDialog; 
  
  /**
   * Strings will be appended to this buffer before being sent to the
   * <code>TextArea</code>.
   */
  private final StringBuffer stringBuffer = new StringBuffer();

  /**
   * This buffer is used for reading portions of files.
   */
  private final char[] charBuffer = new char[128];

  /**
   * The number of characters read from the current file.
   */
  private long textLength = 0;
  
  /**
   * Older text beyond this many characters is trimmed before each refresh.
   */
  private int maxCharsDisplayed = 2048;

  /**
   * Determines if the current file can be appended or not. This determines if
   * the outputArea will be appended or replaced for the next refresh.
   */
  private boolean canAppend = false;

  /**
   * Builds the whole window at construction; it only becomes visible, and counted as open, through
   * show().
   */
  public Console ()
  {
    super (NO_FILE_TITLE);
    frameInit ();
  }

  protected void frameInit ()
  {
    addWindowListener (new WindowAdapter ()
    {
      public void windowClosing (WindowEvent evt)
      {
        // Disposal is limited to this frame, which stops taking events; the process ends only
        // through hide() once the count of visible frames reaches zero, or through Exit.
        if (evt.getWindow () == Console.this)
        {
          FILE_WATCHER.removeFileListener (Console.this);
          dispose ();
        }
      }
    });
    fileDialogInit ();
    preferencesDialogInit ();
    outputAreaInit ();
    outputArea.setFont (new Font ("Monospaced", Font.PLAIN, 14));
    menuInit ();
    add (outputArea);
  }

  protected void fileDialogInit ()
  {
    fileDialog = new FileDialog (this);
  }
  
  protected void preferencesDialogInit ()
  {
    preferencesDialog = new PreferencesDialog (this);
  }

  protected void outputAreaInit ()
  {
    // Zero rows and columns leave the size to getPreferredSize(); vertical-only scrollbars make
    // long lines wrap instead of scrolling sideways.
    outputArea = new TextArea ("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
    outputArea.setEditable (false);
  }

  protected void menuInit ()
  {
    MenuItem item;
    MenuItem item2;

    item = new MenuItem ("Open");
    item.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent evt)
      {
        if (file != null)
        {
          // Starts the dialog in the directory of the file already being followed.
          fileDialog.setDirectory (file.getParent ());
        }
        fileDialog.show ();
        // FileDialog reports a null file on cancel, which leaves the current file unchanged.
        openFile (fileDialog.getDirectory (), fileDialog.getFile ());
      }
    });
    item2 = new MenuItem ("New Window");
    item2.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent evt)
      {
        new Console ().showFrame ();
      }
    });
    MenuItem exitItem = new MenuItem ("Exit");
    exitItem.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent evt)
      {
        System.exit (0);
      }
    });
    Menu fileMenu = new Menu ("File");
    fileMenu.add (item);
    fileMenu.add (item2);
    fileMenu.add (new MenuItem ("-"));
    fileMenu.add (exitItem);
    item = new MenuItem ("Copy");
    item.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent evt)
      {
        // The selected text goes to the system clipboard, and the selection also acts as its own
        // ownership callback.
        Clipboard clipboard = outputArea.getToolkit ().getSystemClipboard ();
        StringSelection selection = new StringSelection (outputArea.getSelectedText ());
        clipboard.setContents (selection, selection);
      }
    });
    item2 = new MenuItem ("Select All");
    item2.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent evt)
      {
        outputArea.selectAll ();
      }
    });
    Menu editMenu = new Menu ("Edit");
    editMenu.add (item);
    editMenu.add (item2);
    item = new MenuItem ("Clear");
    item.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent evt)
      {
        outputArea.setText ("");
      }
    });

    item2 = new MenuItem ("Tail");
    item2.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent evt)
      {
        refresh (true);
        // Moving the caret scrolls to the end. A position past the text is clamped to its length,
        // so Integer.MAX_VALUE always means the last character.
        outputArea.setCaretPosition (Integer.MAX_VALUE);
      }
    });
    MenuItem refreshItem = new MenuItem ("Refresh");
    refreshItem.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent evt)
      {
        refresh (false);
      }
    });
    final CheckboxMenuItem pauseMenuItem = new CheckboxMenuItem ("Pause", false);
    pauseMenuItem.addItemListener (new ItemListener ()
    {
      public void itemStateChanged (ItemEvent evt)
      {
       // Pausing only unsubscribes this window from the shared watcher, which keeps polling.
       // Changes made meanwhile are picked up by the next Refresh or by a later append.
       if (pauseMenuItem.getState ())
       {
         FILE_WATCHER.removeFileListener (Console.this);
       }
       else
       {
         FILE_WATCHER.addFileListener (Console.this);
       }
      }
    });
    MenuItem propertiesItem = new MenuItem ("Properties");
    propertiesItem.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent evt)
      {
        synchronized (preferencesDialog)
        {
          // The dialog is modal, so show() returns only after Okay, Cancel or close. Its values
          // are applied only when Okay parsed cleanly.
          preferencesDialog.show ();
          if (preferencesDialog.wasAccepted ())
          {
            // The watcher is shared, so this delay applies to every open window.
            FILE_WATCHER.setDelay (preferencesDialog.getDelay ());
            outputArea.setFont (preferencesDialog.getFont ());
            maxCharsDisplayed = preferencesDialog.getMaxCharsDisplayed ();
          }
        }
      }
    });
    
    Menu viewMenu = new Menu ("View");
    viewMenu.add (item);
    viewMenu.add (item2);
    viewMenu.add (refreshItem);
    viewMenu.add (pauseMenuItem);
    viewMenu.add (new MenuItem ("-"));
    viewMenu.add (propertiesItem);

    MenuBar menuBar = new MenuBar ();
    menuBar.add (fileMenu);
    menuBar.add (editMenu);
    menuBar.add (viewMenu);
    setMenuBar (menuBar);
  }

  /**
   * Counts only real visibility changes, so hiding an already hidden frame does not lower the
   * count. On the last visible frame the process exits before the frame is hidden.
   */
  public synchronized void hide ()
  {
    if (isVisible ())
    {
      counter--;
      if (counter == 0)
      {
        System.exit (0);
      }
      super.hide ();
    }
  }

  public synchronized void show ()
  {
    // Counts only real visibility changes, so a repeated show() does not raise the count.
    if (!isVisible ())
    {
      counter++;
      super.show ();
    }
  }

  public Dimension getPreferredSize ()
  {
    return new Dimension (600, 400);
  }

  public void openFile (String dir, String filepath)
  {
    // A null file name from a cancelled dialog becomes openFile(null), which does nothing.
    openFile (filepath == null ? null : new File (dir, filepath));
  }

  /**
   * A null file is ignored. Otherwise the window follows the new file, and the watcher's first
   * check of it sends a change event that reloads the whole text.
   */
  public synchronized void openFile (File theFile)
  {
    if (theFile != null)
    {
      if (file == null)
      {
        // we have not been assigned a file yet, so listen for it
        FILE_WATCHER.addFileListener (this);
      }
      // the refresh () shouldn't append and the FileEvent being
      // sent about the file should not try to append it...
      synchronized (charBuffer)
      {
        canAppend = false;
        file = theFile;
      }
      FILE_WATCHER.addFile (file);
      try
      {
        // The title falls back to the default when the canonical path cannot be resolved.
        setTitle (file.getCanonicalPath ());
      }
      catch (IOException ex)
      {
        ex.printStackTrace ();
        setTitle (NO_FILE_TITLE);
      }
    }
  }

  /**
   * Refreshes are serialized on the read buffer, not on this frame: AWT takes the frame's own lock
   * while it holds the tree lock that the text area needs here.
   */
  public void refresh (boolean append)
  {
    synchronized (charBuffer)
    {
      read (append);
    }
  }

  private void read (boolean append)
  {
    if (file != null && file.exists ())
    {
      try
      {
        // Just chop the old bits in case the buffer is a little over
        // the max...
        int difference = outputArea.getText ().length () - maxCharsDisplayed;
        if (difference > 0)
        {
          outputArea.replaceRange ("", 0, difference);
        }
        Reader reader = new FileReader (file);
        try
        {
          if (append)
          {
            // textLength counts characters already read, not bytes, so an append reads only what
            // lies past them.
            reader.skip (textLength);
          }
          else
          {
            textLength = 0;
          }
          stringBuffer.setLength (0);
          int n = reader.read (charBuffer);
          // read() returns -1 at end of file, which ends the loop.
          while (n > 0)
          {
            textLength += n;
            stringBuffer.append (charBuffer, 0, n);
            n = reader.read (charBuffer);
          }
        }
        finally
        {
          reader.close ();
        }
        String theText = stringBuffer.toString ();
        if (append)
        {
          outputArea.append (theText);
        }
        else
        {
          outputArea.setText (theText);
        }
      }
      catch (FileNotFoundException ex)
      {
        ex.printStackTrace ();
        outputArea.setText (ex.getMessage ());
      }
      catch (IOException ex)
      {
        ex.printStackTrace ();
        outputArea.setText (ex.getMessage ());
      }
    }
    else
    {
      outputArea.setText ("");
    }
  }

  /**
   * Called on the watcher thread. Types follow FileWatcher: 0 changed, 1 deleted, 2 created.
   */
  public void handleFileEvent (FileEvent evt)
  {
    if (file != null && file.equals (evt.getFile ()))
    {
      switch (evt.getType ())
      {
        case 1:
          {
            // file deleted
            canAppend = false;
          }
          break;

        case 2:
          {
            // file created
            canAppend = false;
          }
          break;

        default:
          // file changed: just chill, don't do anything...
          break;
      }
      // After a delete, a create or a fresh openFile the whole file is reloaded. Every later
      // change is appended. The lock keeps openFile from clearing the flag in between.
      synchronized (charBuffer)
      {
        refresh (canAppend);
        canAppend = true;
      }
    }
  }

  public void showFrame ()
  {
    pack ();
    show ();
  }

  public static void main (String[] args)
  {
    // This property is in milliseconds and goes straight to the watcher. An unparseable value
    // keeps the default.
    String delayProperty = System.getProperty ("delay");
    try
    {
      if (delayProperty != null)
      {
        FILE_WATCHER.setDelay (Long.parseLong (delayProperty));
      }
    }
    catch (NumberFormatException ex)
    {
      System.err.println ("Delay property not understood.");
    }
    Console console = null;
    // One window per argument; with no arguments a single empty window opens. A first reload
    // that lands while showFrame() builds the text area is lost with it, so the shown window
    // reads its file once more.
    for (int i = 0, n = args.length; i < n; i++)
    {
      console = new Console ();
      console.openFile (new File (args [i]));
      console.showFrame ();
      console.refresh (false);
    }
    if (console == null)
    {
      new Console ().showFrame ();
    }
  }

  /**
   * Modal editor for the shared delay, the font size and the display limit. The delay is shown in
   * seconds and returned in milliseconds.
   */
  protected static class PreferencesDialog extends Dialog
  {
    protected TextField delayField;
    protected TextField fontSizeField;
    protected TextField maxCharsDisplayedField;
    protected Button cancelButton;
    protected Button okayButton;

    protected long delay;
    protected Font font;
    protected int maxCharsDisplayed;
    /**
     * Null means the widgets have not been built yet. After the first show() it is always TRUE or
     * FALSE.
     */
    protected Boolean accepted;
    
    private final Console console;
    
    public PreferencesDialog (Console theConsole)
    {
      super (theConsole, "Preferences", true);
      console = theConsole;
      accepted = null;
      setResizable (false);
    }
    
    protected void windowInit ()
    {
      fieldsInit ();
      buttonsInit ();
      Container container = new Panel ();
      // Three rows of label and field pairs.
      container.setLayout (new GridLayout (3, 2));
      container.add (new Label ("Delay"));
      container.add (delayField);
      container.add (new Label ("Font Size"));
      container.add (fontSizeField);
      container.add (new Label ("Max Chars Back"));
      container.add (maxCharsDisplayedField);
      Container okCancelPanel = new Panel ();
      okCancelPanel.setLayout (new FlowLayout ());
      okCancelPanel.add (okayButton);
      okCancelPanel.add (cancelButton);
      setLayout (new BorderLayout ());
      add (okCancelPanel, BorderLayout.SOUTH);
      add (container, BorderLayout.CENTER);
      pack ();
    }
    
    protected void fieldsInit ()
    {
      delayField = new TextField ();
      fontSizeField = new TextField ();
      maxCharsDisplayedField = new TextField ();
    }
    
    protected void buttonsInit ()
    {
      cancelButton = new Button ("Cancel");
      cancelButton.addActionListener (new ActionListener ()
      {
        public void actionPerformed (ActionEvent evt)
        {
          cancel ();
        }
      });
      okayButton = new Button ("Okay");
      okayButton.addActionListener (new ActionListener ()
      {
        public void actionPerformed (ActionEvent evt)
        {
          accept ();
        }
      });
    }
    
    public void cancel ()
    {
      accepted = Boolean.FALSE;
      hide ();
    }
    
    public void accept ()
    {
      try
      {
        // The field is in seconds, so "2" becomes 2000 milliseconds.
        delay = Long.parseLong (delayField.getText ()) * 1000L;
        // Keeps the current family and style and changes only the size.
        font = font.deriveFont (Float.parseFloat (fontSizeField.getText ()));
        maxCharsDisplayed = Integer.parseInt (maxCharsDisplayedField.getText ());
        accepted = Boolean.TRUE;
      }
      catch (NumberFormatException ex)
      {
        // Any unparseable field counts as a cancel, so nothing is applied even if earlier fields
        // parsed.
        accepted = Boolean.FALSE;
      }
      finally
      {
        hide ();
      }
    }
    
    public void show ()
    {
      // The layout is built lazily on the first showing.
      if (accepted == null)
      {
        windowInit ();
      }
      // Closing the window without a button then counts as a cancel.
      accepted = Boolean.FALSE;
      delayField.setText (String.valueOf (FILE_WATCHER.getDelay () / 1000L));
      font = console.outputArea.getFont ();
      fontSizeField.setText (String.valueOf (font.getSize ()));
      maxCharsDisplayedField.setText (String.valueOf (console.maxCharsDisplayed));
      super.show ();
    }
    
    public boolean wasAccepted ()
    {
      // Unboxing requires that show() has run at least once.
      return accepted;
    }
    
    public long getDelay ()
    {
      return delay;
    }
    
    public Font getFont ()
    {
      return font;
    }
    
    public int getMaxCharsDisplayed ()
    {
      return maxCharsDisplayed;
    }
  }
}
