/*
 * Runs the library end to end as a command-line program. It prints each argument, or "Hello" if
 * none are given, as delivered to a reader with its header. Then it prints the answer a helper
 * thread returns to a transceiver's blocking request for the first message. Everything shares the
 * target/native load path.
 */
package phl.lib.messaging.example;

import phl.lib.messaging.messageReader.MessageReader;
import phl.lib.messaging.messageSender.MessageSender;
import phl.lib.messaging.messageTransceiver.MessageTransceiver;

import java.io.File;

/**
 * Uses the library as a caller would: a sender sends the messages given on the command line to a
 * reader, which prints them with their headers; then a transceiver asks a responder and prints
 * the answer.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File loadPath = new File("target/native");
        // The default ensures messages[0] exists for the blocking request below.
        String[] messages = args.length > 0 ? args : new String[] {"Hello"};

        MessageReader reader = new MessageReader("example-reader", loadPath);
        MessageSender sender = new MessageSender("example-sender", loadPath);
        reader.start();
        sender.start();
        for (String message : messages) {
            // Addresses the reader by its own identity rather than repeating the literal name.
            sender.sendMessage(reader.getIdentity(), message);
        }
        // Drains the reader; readMessageWithHeader returns null once nothing is waiting.
        for (String message; null != (message = reader.readMessageWithHeader()); ) {
            System.out.println(message);
        }

        MessageTransceiver transceiver = new MessageTransceiver("example-transceiver", loadPath);
        transceiver.start();
        // Called after start, as the tests do before any reads on a transceiver.
        transceiver.invalidSeqInit();
        MessageReader responderReader = new MessageReader("example-responder", loadPath);
        MessageSender responderSender = new MessageSender("example-responder", loadPath);
        responderReader.start();
        responderSender.start();
        // Answers exactly one request, polling every 10 ms, and replies to the transceiver's
        // identity so the blocking send below receives it.
        Thread responder = new Thread(() -> {
            try {
                String request;
                while (null == (request = responderReader.readMessage())) {
                    Thread.sleep(10);
                }
                responderSender.sendMessage(transceiver.getIdentity(), "Answer to \"" + request + "\"");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        responder.start();
        // The third argument is the timeout; if it expires, the exception propagates out of main.
        System.out.println(transceiver.sendMessageBlocking(responderReader.getIdentity(), messages[0], 10));
        responder.join();
    }
}
