/*
 * Turns mouse activity into a single delayed hover callback. A non-repeating Swing timer starts
 * when the mouse enters and restarts on each move, press, release or click. It stops when the
 * mouse exits, so onHover fires only after the mouse stays still for the delay. Subclasses
 * override onHover, which receives the pointer's screen location.
 */
package com.esri.core.internal.map;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Timer;

public class MouseHoverTimer implements MouseListener, MouseMotionListener {

  private Timer hoverTimer;
  
  public MouseHoverTimer(int delayMilleseconds) {
    hoverTimer = new Timer(delayMilleseconds, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Point p = MouseInfo.getPointerInfo().getLocation();
        onHover(p);
      }
    });
    
    // Non-repeating, so one pause gives exactly one onHover call.
    hoverTimer.setRepeats(false);
    hoverTimer.stop();
  }
  
  public void mouseReleased(MouseEvent event) {
    hoverTimer.restart();
  }

  public void mousePressed(MouseEvent event) {
    hoverTimer.restart();
  }

  public void mouseEntered(MouseEvent event) {
    hoverTimer.start();
  }

  public void mouseExited(MouseEvent event) {
    hoverTimer.stop();
  }

  /**
   * Dragging neither restarts nor stops the timer.
   */
  public void mouseDragged(MouseEvent event) {
    
  }

  public void mouseMoved(MouseEvent event) {
    hoverTimer.restart();
  }

  public void mouseClicked(MouseEvent event) {
    hoverTimer.restart();
  }

  // called on Swing Thread
  public void onHover(Point point) {
  }

  public int getDelay() {
    return hoverTimer.getInitialDelay();
  }

  /**
   * Only the initial delay is changed, which is the delay that matters for a non-repeating timer.
   */
  public void setDelay(int delay) {
    hoverTimer.setInitialDelay(delay);
  }
}
