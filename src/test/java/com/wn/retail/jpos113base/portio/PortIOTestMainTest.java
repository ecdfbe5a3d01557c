/*
 * Drives PortIOTestMain through its Swing buttons with the PortIO simulator switched on. The test
 * checks the messages area and the simulator's cash-drawer checkbox after each click. Frames are
 * found by title and components by a recursive search. Clicks run on the event thread and wait for
 * it to finish, so each assertion sees the result of its click.
 */
package com.wn.retail.jpos113base.portio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** PortIOTestMain drives the PortIO simulator through its buttons (needs a display: xvfb-run). */
public class PortIOTestMainTest {

  /**
   * Depth-first search that returns the first component of the type whose text equals text, or any
   * component of that type when text is null. With non-null text, the matching type must be an
   * AbstractButton or a Checkbox, since other components are cast to Checkbox for their label.
   */
  static Component find(Container c, Class<?> type, String text) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child) && (text == null || text.equals(child instanceof AbstractButton ? ((AbstractButton) child).getText() : ((Checkbox) child).getLabel())))
        return child;
      if (child instanceof Container) {
        Component found = find((Container) child, type, text);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /**
   * Returns the first displayable frame with exactly this title, or null; frames already disposed
   * are skipped.
   */
  static Frame frame(String title) {
    for (Frame f : Frame.getFrames())
      if (f.isDisplayable() && f.getTitle().equals(title))
        return f;
    return null;
  }

  /**
   * invokeAndWait returns only after doClick has run on the event thread, so the caller can check
   * its effects at once.
   */
  static void click(final Frame f, final String button) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        ((AbstractButton) find(f, AbstractButton.class, button)).doClick();
      }
    });
  }

  @Test(timeout = 20000)
  public void opensTheSimulatorAndOpensDrawer1() throws Exception {
    Assume.assumeFalse("PortIOTestMain needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
    // Set before main so that the simulator is used; it is cleared in finally so later tests do
    // not see it.
    System.setProperty("PortIO.Simulator", "true");
    try {
      PortIOTestMain.main(new String[0]);
      Frame main = frame("VFD Display Fw Api Test");
      JTextArea messages = (JTextArea) find(main, JTextArea.class, null);
      click(main, "open port");
      assertEquals("openPort: WNUPIO0 successfully opened", messages.getText());
      Frame simulator = frame("PortIO-Simulator: CashDrawer");
      click(main, "open CD1");
      // Opening drawer 1 ticks its checkbox in the simulator window.
      assertTrue(((Checkbox) find(simulator, Checkbox.class, "CashDrawer 1 (x=open)")).getState());
      click(main, "get CD Status");
      assertEquals("Status of CashDrawers are: \nCD1 = opened\nCD2 = closed", messages.getText());
      click(main, "close port");
      main.dispose();
    } finally {
      System.clearProperty("PortIO.Simulator");
    }
  }
}
