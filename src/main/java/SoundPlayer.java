/*
 * Plays MIDI tracks loaded from /0.mid to /9.mid through one Player, so each new track stops the
 * previous one, and vibrates through the Display of the stored MIDlet.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class SoundPlayer {

  static MIDlet midlet;
  static byte midiTracks[][];
  private static Player player;

  
  static void playTrack(int i) {
    try {
      stopPlayback();  
      player = Manager.createPlayer(new ByteArrayInputStream(midiTracks[i]), "audio/midi");
      player.start();
    }
    catch (Exception e) {
    }
  }
  
  /**
   * Errors are ignored, including before the first track when player is null.
   */
  static void stopPlayback()
  {
      try {
        player.stop();
        player.deallocate();
        player.close();
      }
      catch (Exception e) {
      }
  }    
  

  static void vibrate() {
    // Vibrates for 300 milliseconds; loadTracks must have set midlet first.
    Display.getDisplay(midlet).vibrate(300);
  }
  
  static void loadTracks(MIDlet midlet) {
    SoundPlayer.midlet = midlet;
    midiTracks = new byte[10][];
    try {
      for (int i = 0; i < 10; i++) {
        midiTracks[i] = App.readResource("/" + i + ".mid");
      }
    }
    catch (Exception e) {
    }
  }
}
