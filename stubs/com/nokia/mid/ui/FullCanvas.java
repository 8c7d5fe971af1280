package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas (Nokia UI API), which no registry serves:
 * a Canvas that takes the whole screen, so the game measures and draws all of it.
 */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    // Nokia's FullCanvas throws on addCommand; this stub has no such check.
    setFullScreenMode(true);
  }
}
