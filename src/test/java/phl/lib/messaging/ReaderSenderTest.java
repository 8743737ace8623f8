/*
 * Tests that readers and senders started under their own identities pass text messages, and that
 * failures surface as exceptions whose messages end with a bracketed code name. Each test builds
 * fresh objects through the startedReader and startedSender helpers. The failure helper turns an
 * expected exception into its message, so tests can check the code name at the end.
 * TransceiverTest statically imports LOAD_PATH, failure and the helpers.
 */
package phl.lib.messaging;

import org.junit.Test;
import phl.lib.messaging.messageReader.MessageReader;
import phl.lib.messaging.messageReader.MessageReader.MessageReaderException;
import phl.lib.messaging.messageSender.MessageSender;
import phl.lib.messaging.messageSender.MessageSender.MessageSenderException;
import phl.lib.messaging.messageTransceiver.MessageTransceiver.MessageTransceiverException;

import java.io.File;

import static org.junit.Assert.*;

public class ReaderSenderTest {

    /**
     * Relative path, so it resolves against the working directory the tests run in; every reader
     * and sender here is built with it.
     */
    static final File LOAD_PATH = new File("target/native");

    /** Runs call, which must throw; returns the thrown exception's message. */
    static String failure(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("no exception");
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so method references such as
     * unbound::start fit it.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * start() must come before reading; a reader whose start failed is expected to refuse reads
     * with MESSAGEREADER_ERROR_INIT.
     */
    static MessageReader startedReader(String identity) throws MessageReaderException {
        MessageReader reader = new MessageReader(identity, LOAD_PATH);
        reader.start();
        return reader;
    }

    static MessageSender startedSender(String identity) throws MessageSenderException {
        MessageSender sender = new MessageSender(identity, LOAD_PATH);
        sender.start();
        return sender;
    }

    @Test
    public void readerReceivesMessagesInOrder() throws Exception {
        MessageReader reader = startedReader("test-reader");
        MessageSender sender = startedSender("test-sender");
        sender.sendMessage("test-reader", "first");
        sender.sendMessage("test-reader", "second");
        assertEquals("first", reader.readMessage());
        assertEquals("second", reader.readMessage());
        // Once both messages are taken, readMessage is expected to return null rather than wait.
        assertNull(reader.readMessage());
    }

    @Test
    public void headerNamesTheSender() throws Exception {
        MessageReader reader = startedReader("test-reader");
        startedSender("test-sender").sendMessage("test-reader", "hello");
        String message = reader.readMessageWithHeader();
        // The header form is expected to be the sender identity, a tab, then other fields, with
        // the body after the last tab.
        assertTrue(message, message.startsWith("test-sender\t"));
        assertTrue(message, message.endsWith("\thello"));
    }

    @Test
    public void lookupFindsOnlyStartedReaders() throws Exception {
        startedReader("test-reader");
        MessageSender sender = startedSender("test-sender");
        // The sender's lookup is expected to return 0 for a started reader and to throw for an
        // unknown name. The transceiver's lookup behaves differently.
        assertEquals(0, sender.lookupDestination("test-reader"));
        assertTrue(failure(() -> sender.lookupDestination("test-nobody"))
                .endsWith("[MESSAGESENDER_ERROR_REMOTE_NOT_FOUND]"));
        assertTrue(failure(() -> sender.sendMessage("test-nobody", "lost"))
                .endsWith("[MESSAGESENDER_ERROR_REMOTE_NOT_FOUND]"));
    }

    @Test
    public void readerThatCannotStartReportsWhy() throws Exception {
        // The identity points into a folder that does not exist, which the test expects to make
        // start fail with MESSAGEREADER_ERROR_STARTUP.
        MessageReader unbound = new MessageReader("test-missing-folder/reader", LOAD_PATH);
        assertTrue(failure(unbound::start).endsWith("[MESSAGEREADER_ERROR_STARTUP]"));
        // A failed start leaves the reader unstarted.
        assertTrue(failure(unbound::readMessage).endsWith("[MESSAGEREADER_ERROR_INIT]"));
        // A lone high surrogate has no valid encoding, so converting this identity is expected to
        // fail.
        MessageReader unconvertible = new MessageReader("\uD800", LOAD_PATH);
        assertTrue(failure(unconvertible::start).endsWith("[MESSAGEREADER_ERROR_STRING_CONVERSION]"));
    }

    @Test
    public void exceptionsNameTheirCodes() {
        // The code name is appended directly after the given text, so any space before the bracket
        // comes from the caller. Both the known and the unknown codes are checked for each
        // exception class.
        assertEquals("x [MESSAGEREADER_ERROR_STARTUP]", new MessageReaderException("x ", -202).getMessage());
        assertEquals("x [MESSAGEREADER_OK]", new MessageReaderException("x ", 0).getMessage());
        assertEquals("x [MESSAGESENDER_ERROR_INIT]", new MessageSenderException("x ", -101).getMessage());
        assertEquals("x [MESSAGESENDER_ERROR_REMOTE_NOT_FOUND]", new MessageSenderException("x ", -102).getMessage());
        assertEquals("x[MESSAGETRANSCEIVER_TIMEOUT]", new MessageTransceiverException("x", -3).getMessage());
        // A transceiver exception is expected to name -203 with a reader code name.
        assertEquals("x[MESSAGEREADER_ERROR_STRING_CONVERSION]", new MessageTransceiverException("x", -203).getMessage());
        assertEquals("x [*Unknown error code(-5)*]", new MessageReaderException("x ", -5).getMessage());
        assertEquals("x [*Unknown error code(-1)*]", new MessageSenderException("x ", -1).getMessage());
        assertEquals("x[*Unknown error code(-7)*]", new MessageTransceiverException("x", -7).getMessage());
    }
}
