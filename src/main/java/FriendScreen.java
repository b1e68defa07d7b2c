import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** "Tell a friend": asks for the friend's phone number and sends the G4RT-Friend text there by SMS. */
class FriendScreen extends PageScreen implements CommandListener {

  FriendScreen() {
    super(App.text(97), 16777215, 16711680, 16777215, 16448250, false);
    addCommand(App.okCommand);
    addCommand(App.cancelCommand);
    backgroundImage = App.backImage;
    tiled = true;
    titleImage = App.menuImage;
    setCommandListener(this);
    startInput("", App.text(33), 15, true);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == App.okCommand) {
      // A number of only spaces sends nothing and keeps the screen open; cancel, or OK after a
      // send, goes back.
      if (inputText.trim().length() == 0)
        return;
      ScoreUploader.sendSms(inputText.trim(), App.app.getAppProperty("G4RT-Friend"));
    }
    App.goBack();
  }
}
