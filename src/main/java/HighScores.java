/*
 * Keeps a five-slot high-score table in static arrays shared by all instances, shows it as a
 * PageScreen and stores it in App.saveData from byte 3 onward. The constructor fills defaults,
 * then loadScores overwrites them from saved data. insertScore ranks a score, shifts lower entries
 * down, saves and refreshes the displayed text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HighScores extends PageScreen {

  private static int slotCount = 5, maxNameLength = 6;
  private static int scores[] = new int[slotCount];
  private static String names[] = new String[slotCount];
  public static int lastRank;
  private static int pendingRank;
  public static boolean saving;
  public static int selected = 0;
  static boolean nameEntered = false;
  static String defaultName = null;

  static int maxScore = 0;

  static int lastSlot = -1;

  public HighScores() {
    super(App.text(41), 0xffffff, 0xff0000, 0x0afdfd, 0xffffff, false);
    setFont(App.fontBold);
    twoLine = true;
    backgroundImage = App.backImage;
    tiled = true;
    
    lastRank = -1;
    pendingRank = -1;
    saving = false;
    
    // default table
    for (int i = 0; i < slotCount; i++) {
      // Default scores are 1650, 1640, 1630 and 1620, with the last slot then set to 5.
      scores[i] = (slotCount - i) * 10 + 1600;
      names[i] = App.text(34 + i);
    }
    
    scores[slotCount - 1] = 5;
    defaultName = App.text(24);
    

    titleImage = App.menuImage;
    loadScores();
    
    refreshText();
  }
  
  /**
   * A tie ranks below the existing entry; e.g. 1630 against the defaults beats only 1620 and gets
   * slot 3.
   */
  public static int rankOf(int score) {
    for (int i = 0; i < slotCount; i++)
      if (score > scores[i])
        return i;
    
    return -1;
  }
  
  public int addScore(int score) {
    return insertScore(defaultName, score);
  }
  
  public int insertScore(String name, int score) {
    int newRank = rankOf(score);
    lastRank = newRank;
    if (newRank == -1)
      return newRank;
    
    if (maxScore < score)
      maxScore = score; 
    
    lastSlot = newRank;
    
    if (name == null)
      name = defaultName;
    else
      pendingRank = newRank;
    
    name = name.replace('\n', ' ').trim();
    // Working from the bottom up shifts each lower entry down one slot and drops the old last
    // entry.
    for (int i = slotCount - 1; i > newRank; i--) {
      scores[i] = scores[i - 1];
      names[i] = names[i - 1];
    }
    scores[newRank] = score;
    names[newRank] = name;
    
    saveScores();
    refreshText();
    
    return newRank;
  }

  /**
   * A failed read sets saving, which stays set until a later saveScores completes.
   */
  static void loadScores() {
    try {
      // When loading failed, the defaults are written back, but only once defaultName is set,
      // which the constructor does before calling this.
      if (App.loadFailed) {
        if (defaultName == null)
          return;
        
        
        saveScores();
        return;
      }
      
      if (App.saveData == null)
        return;
      
      ByteArrayInputStream in = new ByteArrayInputStream(App.saveData);
      DataInputStream din = new DataInputStream(in);
      

      // The first three bytes of saveData are not part of this record; saveScores also writes from
      // offset 3.
      din.skip(3);
      
      for (int i = 0; i < slotCount; i++) {
        scores[i] = din.readInt();
        names[i] = din.readUTF();
      }
      
      lastSlot = din.readInt();
      nameEntered = din.readBoolean();
      maxScore = din.readInt();
      defaultName = din.readUTF();

    }
    catch (Exception e) { saving = true; }
  }
  
  static void saveScores() {
    // saving stays true if writing fails, since the IOException path returns before clearing it.
    saving = true;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(out);

    try {
      for (int i = 0; i < slotCount; i++) {
        dout.writeInt(scores[i]);
        dout.writeUTF(names[i]);
      }
      dout.writeInt(lastSlot);
      dout.writeBoolean(nameEntered);
      dout.writeInt(maxScore);
      dout.writeUTF(defaultName);
    }
    catch (IOException e) { return; }
    
    byte buff[] = out.toByteArray();
    System.arraycopy(buff, 0, App.saveData, 3, buff.length);
    
    saving = false;
    
  }
  
  public void refreshText() {
    String s = "";
    for (int i = 0; i < slotCount; i++) {
      // '\r' splits a line into name and score columns and '\n' separates lines.
      s += "" + (i + 1) + ". " + names[i] + '\r' + scores[i];
      if (i < slotCount - 1)
        s += '\n';
    }
    super.setText(s);

    // Highlights the slot of the most recently inserted score, or none when lastSlot is -1.
    selectedIndex = lastSlot;
  }
}
