/*
 * Full-screen canvas that forwards paint and key events to App.currentPage and, on hide or show,
 * toggles App's active state and stops sound; exceptions from these calls are swallowed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class MainCanvas extends Canvas {
  MainCanvas() {
    setFullScreenMode(true);
  }
  
  protected void paint(Graphics g) {
    try { App.currentPage.paint(g); } catch (Exception e) {}
  }
  
  protected void keyPressed(int code) {
    try { App.currentPage.keyPressed(code); } catch (Exception e) {}
  }
  
  protected void keyReleased(int code) {
    try { App.currentPage.resetKeyState(code); } catch (Exception e) {}
  }
  
  public void hideNotify() {
    try {
      App.setActive(false);
      SoundPlayer.stopPlayback();
      App.currentPage.onHide();
    } catch (Exception e) {}
  }
  
  public void showNotify() {
    try {
      App.setActive(true);
      App.currentPage.resetSlide();
      SoundPlayer.stopPlayback();
    } catch (Exception e) {}
  }
}
