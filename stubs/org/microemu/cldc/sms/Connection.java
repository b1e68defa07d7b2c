/*
 * Stand-in for the phone network's SMS service: MicroEmulator's handler of the sms:// scheme
 * (Connector.open loads org.microemu.cldc.<scheme>.Connection). Its send writes the number and
 * the text to standard output instead of sending them.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
  private String number;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
    number = name.substring(name.indexOf("://") + 3);
    return this;
  }

  public Message newMessage(String type) {
    return new Text();
  }

  public void send(Message message) {
    System.out.println("SMS to " + number + ": " + ((Text) message).text);
  }

  public void close() {
  }

  static class Text implements TextMessage {
    String text;

    public void setPayloadText(String data) {
      text = data;
    }
  }
}
