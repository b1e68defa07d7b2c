/*
 * Online score and promo screen. startTask and startOpenUrl set state and run this object on a new
 * thread: state 3 posts the score and counters over HTTP and parses the reply into promo data, a
 * message and a rank table, while state 4 opens the promo link through platformRequest. Player id,
 * nick and promo counters persist in the "Code" record store; promo content comes from the "run"
 * record the server sends, or from the bundled /pub.dat. All fields are static and used through
 * instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class ScoreUploader extends PageScreen implements Runnable {
  /**
   * Set by the constructor; the static methods act on it, so the screen must be constructed before
   * they are called.
   */
  static ScoreUploader instance;


  static String netId, jarUrl;
  static long playerId; // rcv
  static String nick = "";
  static long score; // sent
  

  static String serverReply; // rcv
  static long pubId; // sent
  static long pubView, pubAction; // sent
  
  static long splitIndex, playerRank, ownRank; // rcv
  static String[][] rows;
  
  // pub.dat
  static String promoTitle, helpText, footer, shareUrl,
                platformUrl, actionLabel;
  static Command actionCommand;
  static String dataKey, adText;
  static byte[] iconBytes, bannerBytes;
  
  static boolean loaded;
  // 0 empty reply, 1 connection error, 2 server sent a message,
  // 3 upload score, 4 open the promo link
  static int state;
  
  static boolean running;
  
  
  ScoreUploader() {
    super(App.text(41), 0xffffff, 0xff0000, 0x0afdfd, 0xffffff, false);
    setFont(App.fontBold);
    twoLine = true;

    instance = this;

    backgroundImage = App.backImage;
    tiled = true;
  }
  
  /**
   * Clears commands and shows a progress text, keeps the previous nick when s is null, then starts
   * the worker thread and shows the screen; parentPage is set afterwards.
   */
  public static void startTask(String s, long score) {
    instance.removeCommand(instance.defaultCommand);
    instance.removeCommand(instance.secondaryCommand);
    instance.twoLine = true;
    
    instance.titleImage = App.menuImage;
    instance.title = App.text(93);
    instance.setText(App.text(66));
    
    if (s != null)
      nick = s;
    
    ScoreUploader.score = score;
    
    state = 3;
    new Thread(instance).start();
    App.show(instance);

    instance.parentPage = App.menuPage;
  }
  
  /**
   * Returns at once when netId is already set. The upload URL and jar URL come from application
   * properties; stored values are then read from "Code" in the order saveState writes them, and a
   * read failure leaves the current values.
   */
  static void loadConfig() {
    if (netId != null)
      return;

    netId = App.app.getAppProperty("G4RT-Net");
    jarUrl = App.app.getAppProperty("MIDlet-Jar-URL");
    
    try {
      byte []data = readRecord("Code");
      if (data == null || data.length <= 0)
        return;
      
      ByteArrayInputStream in = new ByteArrayInputStream(data);
      DataInputStream din = new DataInputStream(in);

      playerId = din.readLong();
      nick = din.readUTF();
      pubView = din.readLong();
      pubAction = din.readLong();
      pubId = din.readLong();

      din.close();
    }
    catch (Exception e) {}
  }
  
  public static void saveState() {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(out);

      dout.writeLong(playerId);
      dout.writeUTF(nick);
      dout.writeLong(pubView);
      dout.writeLong(pubAction);
      dout.writeLong(pubId);
      writeRecord(out.toByteArray(), "Code");
    } catch (Exception e) {};
  }
  
  /**
   * Opens or creates the named store and returns the record whose id is one below getNextRecordID,
   * the last one added; null for an empty store or on failure.
   */
  public static byte[] readRecord(String name) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      byte[] data = null;
      
      if (rs.getNumRecords() > 0)
        data = rs.getRecord(rs.getNextRecordID() - 1);

      rs.closeRecordStore();
      return data;
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Keeps one record per store: that record is replaced if present, otherwise added. On failure
   * the store is closed, which itself fails silently if opening failed.
   */
  public static void writeRecord(byte[] data, String name) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(name, true);

      if (rs.getNumRecords() > 0)
        rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
      else
        rs.addRecord(data, 0, data.length);

      rs.closeRecordStore();
    }
    catch (Exception e) {
      try {
        rs.closeRecordStore();
      } catch (Exception e2) {}
    }
  }

  /**
   * Counts one promo view and persists it at once, so it survives until the next upload sends it.
   */
  public static void countView() {
    loadPromo();
    pubView++;
    saveState();
  }
  
  /**
   * Loads only until one read succeeds. The server-supplied "run" record is preferred over
   * /pub.dat; if neither exists din stays null and the resulting exception leaves loaded false.
   * Layout: a long id, eight UTF strings, then two blobs each preceded by a short length.
   */
  public static void loadPromo() {
    if (!loaded) {

      DataInputStream din = null;
      try {
        byte[] data = ScoreUploader.readRecord("run");
        if (data != null && data.length > 0) {
          ByteArrayInputStream in = new ByteArrayInputStream(data);
          din = new DataInputStream(in);
        }
      } catch (Exception e1) {}
      if (din == null)
        try {
          InputStream in = App.app.getClass().getResourceAsStream("/pub.dat");
          if (in != null) 
            din = new DataInputStream(in);
        } catch (Exception e1) {}

      try {
        pubId = din.readLong();
        promoTitle = din.readUTF();
        helpText = din.readUTF();
        footer = din.readUTF();
        shareUrl = din.readUTF();
        platformUrl = din.readUTF();
        dataKey = din.readUTF();
        adText = din.readUTF();
        actionLabel = din.readUTF();

        iconBytes = new byte[din.readShort()];
        if (iconBytes.length > 0)
          din.readFully(iconBytes);
        bannerBytes = new byte[din.readShort()];
        if (bannerBytes.length > 0)
          din.readFully(bannerBytes);

        din.close();

        loaded = true;
        // The promo title replaces the menu entry at App.moreIndex, and an action command is made
        // only for a non-empty label.
        if (promoTitle != null)
          App.menuPage.lines[App.moreIndex] = promoTitle;
        if (actionLabel != null && actionLabel.length() > 0)
          actionCommand = new Command(actionLabel, Command.SCREEN, 1);
      }
      catch (Exception e) {
      }

    }
  }
  
  /**
   * When no action command was loaded the default command is removed instead; cancel is added in
   * both cases.
   */
  public static void showPromo() {
    try {
      countView();
      
      instance.twoLine = false;
      if (iconBytes != null && iconBytes.length > 0)
        instance.titleImage = Image.createImage(iconBytes, 0, iconBytes.length);
      instance.title = promoTitle;
      instance.setText(helpText);
      
      if (ScoreUploader.actionCommand != null)
        instance.addCommand(ScoreUploader.actionCommand);
      else
        instance.removeCommand(instance.defaultCommand);
      instance.addCommand(App.cancelCommand);
      
      instance.setCommandListener(App.app);
      
      App.show(instance);
    }
    catch (Exception e) {}
  }
  
  public static void startOpenUrl() {
    instance.removeCommand(instance.defaultCommand);
    instance.removeCommand(instance.secondaryCommand);
    instance.twoLine = true;
    
    instance.titleImage = App.menuImage;
      
    state = 4;
    
    new Thread(instance).start();
  }
  
  /**
   * Returns false when there is no link or on failure, which run turns into the connection-error
   * message.
   */
  public static boolean openUrl() {
    try {
      if (ScoreUploader.platformUrl.length() > 0) {
        pubAction++;
        saveState();
        
        // the platform needs the MIDlet to exit before handling the request
        if (App.app.platformRequest(ScoreUploader.platformUrl)) {
          // A true result from platformRequest means the request needs the app to exit first, so
          // the quit command is issued.
          App.app.commandAction(App.quitCommand, null);
        }
        return true;
      }
      
    } catch (Exception e) {}
    return false;
  }
  
  /**
   * running is set here and checked only at the end, before finish.
   */
  public void run() {
    running = true;
    if (state == 4) {
      if (!openUrl()) {
        finish(1);
      }
      else {
        twoLine = false;
        App.goBack();
      }
    }
    else if (state == 3) {
    selectedIndex = 0;
    loadConfig();

    try {
      HttpConnection c;
      // The body is one writeUTF value: a 2-byte length followed by newline-separated key=value
      // lines.
      c = (HttpConnection)Connector.open(ScoreUploader.netId, Connector.READ_WRITE, true);
      c.setRequestMethod(HttpConnection.POST);
      DataOutputStream dout = c.openDataOutputStream();
      dout.writeUTF("ID=" + playerId + '\n'
          + "score=" + score + '\n'
          + "nick=" + nick + '\n'
          + "pubId=" + pubId + '\n'
          + "pubView=" + pubView + '\n'
          + "pubAction=" + pubAction + '\n'
          + "url=" + jarUrl + '\n'
          + "пока"
              );
      DataInputStream din = c.openDataInputStream();
      
      // skip the header lines of a 100 Continue response
      if (c.getResponseCode() == 100) {
        StringBuffer s = new StringBuffer();
        for (;;) {
          int ch = din.read();
          if (ch < 0)
            break;
          s.append((char)ch);
          if (ch == '\n')
            if (s.length() == 2)
              break;
            else
              s = new StringBuffer();
        }
      }
      
      // Reply layout: a short promo length and that many promo bytes, a UTF message, then a long
      // id; -1 means no table follows, otherwise split index, row count, player rank, own rank and
      // the rows as pairs of UTF strings.
      short adLen = din.readShort();
      // The counters were just sent, so they restart from zero.
      pubView = pubAction = 0;
      if (adLen > 0) {
        byte[] data = new byte[adLen];
        din.readFully(data);
        // New promo bytes replace the "run" record and are parsed straight away.
        ScoreUploader.writeRecord(data, "run");
        pubId = 0;
        loaded = false;
        ScoreUploader.loadPromo();
      }
      serverReply = din.readUTF();
      
      if (serverReply.length() > 0) {
        // A non-empty message sets state 2, though a later -1 id still overrides it with 0.
        state = 2;
      }
      
      long needId = din.readLong();
      if (needId != -1) {
        String s = "";
        
        playerId = needId;
        splitIndex = din.readLong();
        long count = din.readLong();
        playerRank = din.readLong();
        ownRank = din.readLong();
        rows = new String[(int) count][];
        for (int i = 0; i < count; i++) {
          // When playerRank and ownRank differ, a "***" line marks the gap before row splitIndex.
          if (i == splitIndex && playerRank != ownRank)
            s += '\n' + "***";
          if (i > 0)
            s += '\n';
          
          String[] row = new String[3];
          rows[i] = row;
          // Rows from splitIndex on are numbered playerRank - ownRank + i + 1; e.g. playerRank 50,
          // ownRank 4 and splitIndex 3 number row 3 as 50 and row 4 as 51, while rows 0 to 2 stay
          // 1 to 3.
          row[0] = "" + (i < splitIndex ? i + 1 : playerRank - ownRank + i + 1);
          row[1] = din.readUTF();
          row[2] = din.readUTF();
          s += row[0] + ". " + row[1] + '\r' + row[2];
        }
        if (count > 0) {
          setText(s);
          // Highlights line ownRank, or one further down when the ranks differ, the case in which
          // the "***" line is added.
          selectedIndex = playerRank == ownRank ? (int)ownRank : (int)(ownRank + 1);
        }
        else {
          setTextWidth(App.text(44), 160);
          selectedIndex = -1;
        }
      }
      else
        state = 0;
      
      c.close();
      
    }
    catch (Exception e) {
      // The exception text becomes the reply and state 1 marks a connection error.
      serverReply = e.toString();
      state = 1;
    }
    
    // Counters are saved whether or not the upload succeeded.
    saveState();
    
    if (running)
      finish(state);
    }
  }
  
  /**
   * Only states 0 and 1 replace the text; otherwise the text already set stays.
   */
  static void finish(int st) {
    if (st == 1) {
      instance.setTextWidth(App.text(47), 160);
      instance.selectedIndex = -1;
    }
    else if (st == 0) {
      instance.setTextWidth(App.text(45), 160);
      instance.selectedIndex = -1;
    }

    instance.addCommand(App.cancelCommand);
    instance.setCommandListener(App.app);
  }
  
  /**
   * Sends one text SMS to dest; any Throwable makes it return false.
   */
  public static boolean sendSms(String dest, String body)
  {
    try  {
      MessageConnection conn = (MessageConnection)
              Connector.open("sms://" + dest);
      TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
      msg.setPayloadText(body);
      conn.send(msg);
      conn.close();
      return true;
    }
    catch (Throwable e) {
      return false;
    }
  }
}
