/*
 * Exercises a transceiver that both sends and reads: exchange with plain readers and senders,
 * delivery by looked-up handle, blocking request and answer with timeout, and refusal of reads
 * after its sequences are cleared. A new transceiver named test-transceiver is started before each
 * test.
 */
package phl.lib.messaging;

import org.junit.Before;
import org.junit.Test;
import phl.lib.messaging.messageReader.MessageReader;
import phl.lib.messaging.messageSender.MessageSender;
import phl.lib.messaging.messageTransceiver.MessageTransceiver;

import static org.junit.Assert.*;
import static phl.lib.messaging.ReaderSenderTest.*;

public class TransceiverTest {

    private MessageTransceiver transceiver;

    @Before
    public void startTransceiver() throws Exception {
        // Every test gets its own transceiver, but the identity stays the same, so senders can
        // address it by that fixed name.
        transceiver = new MessageTransceiver("test-transceiver", LOAD_PATH);
        transceiver.start();
        // Runs after start. The last test shows that after invalidSeqClear, reads are refused with
        // MESSAGETRANSCEIVER_INVALID_SEQ until this is called again.
        transceiver.invalidSeqInit();
    }

    @Test
    public void sendsToReaderAndReadsFromSender() throws Exception {
        MessageReader reader = startedReader("test-reader");
        transceiver.sendMessage("test-reader", "to reader");
        assertEquals("to reader", reader.readMessage());

        MessageSender sender = startedSender("test-sender");
        sender.sendMessage("test-transceiver", "first");
        sender.sendMessage("test-transceiver", "second");
        assertEquals("first", transceiver.ReadMessage());
        String second = transceiver.ReadMessageWithHeader();
        // The header is expected to begin with the sender identity and a tab and to end with a tab
        // and the body.
        assertTrue(second, second.startsWith("test-sender\t") && second.endsWith("\tsecond"));
        assertNull(transceiver.ReadMessage());
    }

    @Test
    public void handlesFromLookupReachTheReader() throws Exception {
        MessageReader reader = startedReader("test-reader");
        long handle = transceiver.lookupDestination("test-reader");
        // Unlike the sender's lookup, which returns 0 on success, the transceiver's lookup is
        // expected to return a nonzero handle.
        assertNotEquals(0, handle);
        transceiver.sendMessageHWnd(handle, "by transceiver");
        // A handle looked up by the transceiver is expected to work from a sender too. Both
        // messages arrive in the order they were sent.
        startedSender("test-sender").sendMessageHWnd(handle, "by sender");
        assertEquals("by transceiver", reader.readMessage());
        assertEquals("by sender", reader.readMessage());

        assertEquals(0, transceiver.lookupDestination("test-nobody"));
        // The 0 returned for an unknown name is not a usable handle; sending to it is expected to
        // fail.
        assertTrue(failure(() -> transceiver.sendMessageHWnd(0, "lost"))
                .endsWith("[MESSAGETRANSCEIVER_ERROR_REMOTE_NOT_FOUND]"));
    }

    /**
     * The 20000 ms limit fails the test instead of letting it hang if an answer never comes.
     */
    @Test(timeout = 20000)
    public void blockingSendReturnsTheAnswer() throws Exception {
        MessageReader reader = startedReader("test-responder");
        // Reader and sender share one identity, so each answer arrives under the name the request
        // was sent to.
        MessageSender sender = startedSender("test-responder");
        Thread responder = new Thread(() -> {
            try {
                // Polls every 10 ms and counts only real requests, so the thread ends after
                // exactly two answers. The third blocking send therefore gets no reply.
                for (int answered = 0; answered < 2; ) {
                    String request = reader.readMessage();
                    if (null == request) {
                        Thread.sleep(10);
                    } else {
                        sender.sendMessage("test-transceiver", "re: " + request);
                        answered++;
                    }
                }
            } catch (Exception e) {
                // Wrapped because the Runnable lambda cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
        });
        responder.start();
        // A message from another sender, waiting when the answer comes, is kept for a later read.
        transceiver.sendMessage("test-transceiver", "kept");
        // This overload takes no timeout argument; the next call passes 5.
        assertEquals("re: one", transceiver.sendMessageBlocking("test-responder", "one"));
        assertEquals("re: two", transceiver.sendMessageBlocking("test-responder", "two", 5));
        // Joining ensures both answers were sent before the queue is read for the kept message.
        responder.join();
        assertEquals("kept", transceiver.ReadMessage());

        // The responder thread has already ended, so this request is never answered and the
        // timeout argument of 1 expires.
        assertTrue(failure(() -> transceiver.sendMessageBlocking("test-responder", "unanswered", 1))
                .endsWith("[MESSAGETRANSCEIVER_TIMEOUT]"));
    }

    @Test
    public void clearedSequencesAreRefusedUntilInit() throws Exception {
        transceiver.sendMessage("test-transceiver", "stale");
        transceiver.sendMessage("test-transceiver", "revived");
        transceiver.invalidSeqClear();
        // The test expects the refused read to drop "stale", since the next read after
        // invalidSeqInit returns "revived".
        assertTrue(failure(transceiver::ReadMessage).endsWith("[MESSAGETRANSCEIVER_INVALID_SEQ]"));
        transceiver.invalidSeqInit();
        assertEquals("revived", transceiver.ReadMessage());
    }
}
