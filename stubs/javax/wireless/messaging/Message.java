/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves:
 * only what ScoreUploader.sendSms calls.
 */
package javax.wireless.messaging;

public interface Message {
}
