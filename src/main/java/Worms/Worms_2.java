/*
 * Entry point for the application: the GameCanvas is built as the object is created, the
 * constructor shows and initializes it, startApp starts its thread before marking it ready,
 * pauseApp pauses it, and destroyApp flushes its data before releasing it and ending the
 * application.
 */
package Worms;

import game2.GameCanvas;
import game2.GameScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Worms_2 extends MIDlet {
   public Worms_2() {
      Display.getDisplay(this).setCurrent(this.canvas);
      Display.getDisplay(this).numColors();
      this.canvas.init();
   }

   public final void startApp() {
      this.canvas.startThread();
      this.canvas.ready = true;
   }

   public final void pauseApp() {
      this.canvas.pause();
   }

   public final void destroyApp(boolean unconditional) {
      GameScreen.exitPrompt = false;
      this.canvas.flushData();
      this.canvas = null;
      System.gc();
      this.notifyDestroyed();
   }

   private GameCanvas canvas = new GameCanvas(this);
}
