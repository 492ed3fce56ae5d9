/*
 * Shows a progress dialog for a TaskProgress, but only once an optional delay has passed, so short
 * tasks never pop up a window. begin and end can be called from any thread; both route their work
 * onto the event thread. begin starts a one-shot timer that builds a MonitorDlg, which polls the
 * task about every 16 ms to update its label and bar. end hides the dialog, or stops the timer so
 * the dialog never appears. A cancel from the dialog runs the cancel operation, which by default
 * cancels the task, after an optional confirmation.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import melvotra.Intl;
import melvotra.util.TaskProgress;

/**
 * Shows the progress of a task in a dialog that pops up after an optional delay.
 * <P>
 */
public class guiProgressMonitor {

  private final Window d_parent;
  private final boolean d_modal;
  private final String d_title;
  private final TaskProgress d_progress;
  private MonitorDlg d_dialog;
  private Timer d_showTimer;
  private int d_delayMS;
  private boolean d_confirmOnCancel;
  private Consumer<guiDialog> d_cancel;

  public guiProgressMonitor(Window parent, String title, boolean modal, TaskProgress progress) {
    this(parent, title, modal, progress, 500);
  }

  public guiProgressMonitor(
      Window parent, String title, boolean modal, TaskProgress progress, int delayMS) {

    this(parent, title, modal, progress, delayMS, false);
  }

  public guiProgressMonitor(
      Window parent,
      String title,
      boolean modal,
      TaskProgress progress,
      int delayMS,
      boolean confirmOnCancel) {

    d_modal = modal;
    d_title = title;
    d_parent = parent;
    d_progress = progress;
    d_delayMS = delayMS;
    d_confirmOnCancel = confirmOnCancel;
    // Default cancel operation; setCancelOp can replace it, and it receives the dialog being
    // cancelled.
    d_cancel = dialog -> progress.cancel();
  }

  public void setCancelOp(Consumer<guiDialog> cancel) {
    d_cancel = cancel;
  }

  public void setConfirmOnCancel(boolean confirm) {
    d_confirmOnCancel = confirm;
  }

  public boolean getConfirmOnCancel() {
    return d_confirmOnCancel;
  }

  public void setPopupDelay(int msec) {
    d_delayMS = msec;
  }

  public int getPopupDelay() {
    return d_delayMS;
  }

  public void begin() {

    run(
        new Runnable() {
          public void run() {
            beginEventThread();
          }
        });
  }

  private void beginEventThread() {

    // A monitor can be shown once: once begun, its timer or dialog field stays set, so calling
    // begin again, even after end, does nothing.
    if (d_showTimer != null || d_dialog != null) return;

    // A delay of zero or less shows the dialog at once, without a timer.
    if (d_delayMS <= 0) showDialog();
    else {
      d_showTimer =
          new Timer(
              d_delayMS,
              new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  showDialog();
                }
              });
      d_showTimer.setRepeats(false);
      d_showTimer.start();
    }
  }

  private void showDialog() {
    d_dialog = new MonitorDlg(d_parent, d_title, d_progress);
    d_dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // The validator runs from guiDialog's cancel path. Returning true lets the dialog record
    // CANCEL and hide, while a No or a dismissed confirmation returns false and keeps it open.
    // Confirmation is asked only while the task is still running.
    d_dialog.setCancelValidator(
        dialog -> {
          if (d_confirmOnCancel && d_progress.isRunning()) {
            if (JOptionPane.YES_OPTION
                != JOptionPane.showConfirmDialog(
                    d_dialog,
                    Intl.intl("Are you sure you want to cancel?"),
                    Intl.intl("Cancel?"),
                    JOptionPane.YES_NO_OPTION)) return false;
          }
          d_cancel.accept(dialog);
          return true;
        });

    // When modal, this blocks inside the timer callback on the event thread until the dialog is
    // hidden.
    if (d_modal) d_dialog.doModal();
    else d_dialog.doModeless();
  }

  public void end() {
    run(
        new Runnable() {
          public void run() {
            endEventThread();
          }
        });
  }

  private void endEventThread() {

    if (d_dialog != null) {
      if (!EventQueue.isDispatchThread()) {
        EventQueue.invokeLater(
            new Runnable() {
              public void run() {
                d_dialog.setVisible(false);
              }
            });
      } else {
        // Hiding also disposes the dialog by default, which fires windowClosed and stops the
        // update timer.
        d_dialog.setVisible(false);
      }
    }
    // Stopping the timer here keeps the dialog from appearing when end comes before the delay has
    // passed.
    if (d_showTimer != null) d_showTimer.stop();
  }

  /**
   * Runs the work immediately on the event thread, and otherwise queues it there.
   */
  private void run(Runnable runnable) {
    if (!EventQueue.isDispatchThread()) {
      EventQueue.invokeLater(runnable);
    } else {
      runnable.run();
    }
  }

  // -- Inner class MonitorDlg --
  private static class MonitorDlg extends guiDialog {
    private final guiLabel d_messageLbl;
    private final JProgressBar d_progBar;
    private final TaskProgress d_progress;

    public MonitorDlg(Window parent, String title, TaskProgress progress) {
      super(parent, title, CANCEL);

      d_progress = progress;

      Icon icon = UIManager.getIcon("OptionPane.informationIcon");
      guiLabel iconLbl = new guiLabel(icon);

      // A sample text gives the label a one-line height, then its width is fixed at 200 so
      // changing messages do not resize the dialog.
      d_messageLbl = new guiLabel("testtext");
      d_messageLbl.setPreferredSize(
          new Dimension(200, d_messageLbl.getPreferredSize().height));
      d_messageLbl.setText("");
      d_progBar = new JProgressBar();
      d_progBar.setPreferredSize(new Dimension(200, d_progBar.getPreferredSize().height));

      guiPanel westPane = new guiPanel(new BorderLayout());
      westPane.add(iconLbl, BorderLayout.NORTH);

      guiPanel content = new guiPanel();
      content.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
      GridBagHelper helper = new GridBagHelper(content);
      helper.addFilledRow(d_messageLbl);
      helper.addFilledRow(d_progBar);

      guiPanel dlgPane = getDialogPane();
      dlgPane.setLayout(new BorderLayout());
      dlgPane.add(westPane, BorderLayout.WEST);
      dlgPane.add(content, BorderLayout.CENTER);

      setResizable(true);

      // About 60 updates per second; the timer is stopped when the dialog window closes.
      final Timer updateTimer =
          new Timer(
              16, // 60FPS
              (ActionEvent e) -> update());
      addWindowListener(
          new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
              updateTimer.stop();
            }
          });
      updateTimer.start();

      update();
    }

    public void update() {

      // A null result means the total is unknown, so the bar goes indeterminate. Otherwise element
      // 0 is the amount done and element 1 the total: {3, 10} shows 30%.
      int[] prog = d_progress.getProgress();

      if (prog == null) {
        d_progBar.setStringPainted(false);
        d_progBar.setIndeterminate(true);
      } else {
        d_progBar.setStringPainted(true);
        d_progBar.setIndeterminate(false);
        d_progBar.setMaximum(prog[1]);
        d_progBar.setValue(prog[0]);
      }
      d_messageLbl.setText(d_progress.getMessage());

      repaint();
    }
  }
}
