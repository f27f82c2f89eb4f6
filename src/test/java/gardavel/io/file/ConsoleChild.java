package gardavel.io.file;

import java.awt.event.WindowEvent;

/**
 * Ending the program in a process of its own: shows two windows, then either picks File > Exit or
 * closes both windows one after the other. The process must end with code 0 either way.
 */
public class ConsoleChild
{
  public static void main (String[] args)
  {
    Console first = new Console ();
    first.showFrame ();
    Console second = new Console ();
    second.showFrame ();
    // args [0] is required; any mode but "exit" closes the windows one by one.
    if ("exit".equals (args [0]))
    {
      ConsoleTest.fire (first, "Exit");
    }
    else
    {
      first.dispatchEvent (new WindowEvent (first, WindowEvent.WINDOW_CLOSING));
      // Printed between the two closes, so the parent sees that closing one of two windows left
      // the process running.
      System.out.println (first.isDisplayable () ? "first window still open" : "one window closed, still running");
      second.dispatchEvent (new WindowEvent (second, WindowEvent.WINDOW_CLOSING));
    }
  }
}
