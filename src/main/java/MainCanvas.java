import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class MainCanvas extends Canvas {
  MainCanvas() {
    setFullScreenMode(true);
  }
  
  protected void paint(Graphics g) {
    try { App.gameScreen.paint(g); } catch (Exception e) {}
  }
  
  protected void keyPressed(int code) {
    try { App.gameScreen.keyPressed(code); } catch (Exception e) {}
  }
  
  protected void keyReleased(int code) {
    try { App.gameScreen.resetKeyState(code); } catch (Exception e) {}
  }
  
  public void hideNotify() {
    try {
      App.setForeground(false);
      SoundPlayer.stopPlayback();
      App.gameScreen.onShow();
    } catch (Exception e) {}
  }
  
  public void showNotify() {
    try {
      App.setForeground(true);
      App.gameScreen.resetSlide();
      SoundPlayer.stopPlayback();
    } catch (Exception e) {}
  }
}
