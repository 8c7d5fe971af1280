/*
 * Splash screen whose own thread loads the game's images and screens one step per pass, repainting
 * a progress bar after each step. Steps 0 to 8 do the loading and later steps only advance the
 * bar; past step 17 a new GameCanvas is created and the main menu is shown.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingScreen extends FullCanvas implements Runnable {

  boolean running = true;
  Thread thread;
  ExpansionMIDlet midlet;
  int stepCount = 0;
  int step = 0;
  Image splashImage;

  public void stop() {
    // Takes effect only once the thread exists; run() then stops after its current step.
    if (thread != null) running = false;
  }

  public LoadingScreen(ExpansionMIDlet expansionMIDlet) {
    midlet = expansionMIDlet;
    splashImage = ExpansionMIDlet.loadImage("midas.png");
    thread = new Thread(this);
    thread.start();
  }

  public void run() {
    while (running) {
      switch (step) {
        case 0:
          midlet.loadTileImages();
          break;
        case 1:
          midlet.loadBallImages();
          break;
        case 2:
          midlet.statusImage = ExpansionMIDlet.loadImage("status.png");
          break;
        case 3:
          midlet.trailImage = ExpansionMIDlet.loadImage("move.png");
          break;
        case 4:
          midlet.logoImage = ExpansionMIDlet.loadImage("start.png");
          break;
        case 5:
          midlet.highscoreCanvas = new HighscoreCanvas(midlet);
          break;
        case 6:
          midlet.settingsForm = new SettingsForm(midlet);
          break;
        case 7:
          midlet.mainMenu = new MainMenu(midlet);
          break;
        case 8:
          midlet.board = new GameCanvas(midlet);
          break;
        default:
          break;
      }
      step++;

      // refreshCommands reads midlet.board, so it runs only after the board is assigned.
      if (step > 17) {
        running = false;
        midlet.board = new GameCanvas(midlet);
        midlet.display.setCurrent(midlet.mainMenu);
        midlet.mainMenu.refreshCommands();
      } else {
        repaint();
      }
    }
  }

  public void paint(Graphics g) {
    g.drawImage(splashImage, 0, 0, 0);
    g.setColor(0xA25C35);
    g.drawRect(13, 190, 152, 8);
    g.setColor(0xFFC59B);
    // Draws one 6x4 block per finished step at 8-pixel spacing, e.g. after step 3 the blocks sit
    // at x 16, 24 and 32.
    for (int X = 0; X < step; X++) {
      g.fillRect(16 + X * 8, 192, 6, 4);
    }
  }

}
