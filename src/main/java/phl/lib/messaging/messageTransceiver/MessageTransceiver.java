package phl.lib.messaging.messageTransceiver;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;

/**
 * A class for sending and reading messages via windows.
 *
 *
 */
public class MessageTransceiver {

    /**
     * The JNI binding to the native MessageTransceiver.dll
     */
    private NativeMessageTransceiver binding;

    /**
     * The identity of the transceiver.
     */
    private String identity;

    /**
     * This is the interface to the native JNI library for MessageTransceiver via
     * JNA.
     *
     *
     */
    private interface NativeMessageTransceiver extends Library {

        /**
         * Initialize the transceiver for ascii strings.
         *
         * @param identity the identity of the transceiver.
         * @return 0 (MESSAGETRANSCEIVER_OK) in case of success
         */
        int MessageTransceiver_StartA(String identity);

        /**
         * Initialize the transceiver for wide strings.
         *
         * @param identity the identity of the transceiver (string for direct
         * sending).
         * @return 0 (MESSAGETRANSCEIVER_OK) in case of success
         */
        int MessageTransceiver_StartW(WString identity);

        /**
         * initialize memory mapping
         *
         * @param setValid actually write valid entries to mapped mem (true for
         * writer)
         * @return 0 (MESSAGETRANSCEIVER_OK) in case of success or error code
         * otherwise
         */
        public int MessageTransceiver_InvalidSeqInit(boolean setValid);

        /**
         * clear (fill with invalid entries) mapped memory.
         */
        void MessageTransceiver_InvalidSeqClear();

        /**
         * Send a message to the destination with given identity.
         *
         * @param destination the identity of the message receiver.
         * @param message the message to be transmitted
         * @return 0 in case of success.
         */
        int MessageTransceiver_SendMessageA(String destination, String message);

        /**
         * Send a wide message to the destination with given identity.
         *
         * @param destination the identity of the message receiver.
         * @param message the message to be transmitted
         *
         * @return 0 in case of success.
         */
        int MessageTransceiver_SendMessageW(WString destination, WString message);

        /**
         * Send a message to the destination with given destination handle.
         *
         * @param destination HWND of the receiver.
         * @param message the message to be transmitted
         *
         * @return 0 in case of success.
         */
        int MessageTransceiver_SendMessageHWndA(WinDef.HWND destination, String message);

        /**
         * Send a wide message to the destination with given destination handle.
         *
         * @param destination HWND of the receiver.
         * @param message the message to be transmitted
         *
         * @return 0 in case of success.
         */
        int MessageTransceiver_SendMessageHWndW(WinDef.HWND destination, WString message);

        /**
         * Send a message to the destination with given identity and wait for
         * response.
         *
         * @param destination the identity of the message receiver.
         * @param message the message to be transmitted
         * @param result (needed as return value in JNA) 0
         * (MESSAGETRANSCEIVER_OK) in case of success, otherwise error code
         * @return answer
         */
        WString MessageTransceiver_SendMessageBlockingA(String destination, String message,
                int[] result);

        /**
         * Send a wide message to the destination with given identity and wait
         * for response.
         *
         * @param destination the identity of the message receiver.
         * @param message the message to be transmitted
         * @param result (needed as return value in JNA) 0
         * (MESSAGETRANSCEIVER_OK) in case of success, otherwise error code
         * @return answer
         */
        WString MessageTransceiver_SendMessageBlockingW(WString destination, WString message,
                int[] result);

        /**
         * Send a message to the destination with given identity and wait for
         * response with a timeout.
         *
         * @param destination the identity of the message receiver.
         * @param message the message to be transmitted
         * @param timeoutS timeout parameter in seconds.
         * @param result (needed as return value in JNA) 0
         * (MESSAGETRANSCEIVER_OK) in case of success, otherwise error code
         * @return answer
         */
        WString MessageTransceiver_SendMessageBlockingWithTimeoutA(String destination,
                String message, int timeoutS, int[] result);

        /**
         * Send a wide message to the destination with given identity and wait
         * for response with a timeout.
         *
         * @param destination the identity of the message receiver.
         * @param message the message to be transmitted
         * @param timeoutS timeout parameter in seconds.
         * @param result (needed as return value in JNA) 0
         * (MESSAGETRANSCEIVER_OK) in case of success, otherwise error code
         * @return answer
         */
        WString MessageTransceiver_SendMessageBlockingWithTimeoutW(WString destination,
                WString message, int timeoutS, int[] result);

        /**
         * Lookup the destination handle for a receiver with the given identity.
         *
         * @param destination identity of the receiver.
         * @return HWND to be used in sendMessageHWnd().
         */
        int MessageTransceiver_LookupDestinationW(WString destination);

        /**
         * Lookup the destination handle for a receiver with the given identity.
         *
         * @param destination identity of the receiver.
         * @return HWND to be used in sendMessageHWnd().
         */
        int MessageTransceiver_LookupDestinationA(WString destination);

        /**
         * Read the (first) next message.
         */
        String MessageTransceiver_ReadMessageA(int[] result);

        /**
         * Read the (first) next wide string message.
         */
        WString MessageTransceiver_ReadMessageW(int[] result);

        /**
         * Read the (first) next message with header info.
         */
        String MessageTransceiver_ReadMessageWithHeaderA(int[] result);

        /**
         * Read the (first) next wide string message with header info.
         */
        WString MessageTransceiver_ReadMessageWithHeaderW(int[] result);

    }

    /**
     * Exception class for all exceptions coming from within instances of this
     * class.
     *
     */
    public static class MessageTransceiverException extends Exception {

        /**
         * Parse the codes returned from the native library and return a string
         * with a human-readable error description for a given error code.
         *
         * @param code error code
         * @return string with human-readable description if known code.
         */
        static String parseCode(int code) {
            // Transceiver codes are 0 and -1 to -4. The sender (-101, -102) and reader (-201 to
            // -203) codes are mapped here too, giving the same names as the other two classes.
            if (0 == code) {
                return "MESSAGETRANSCEIVER_OK";
            } else if (-1 == code) {
                return "MESSAGETRANSCEIVER_ERROR_INIT";
            } else if (-2 == code) {
                return "MESSAGETRANSCEIVER_ERROR_REMOTE_NOT_FOUND";
            } else if (-3 == code) {
                return "MESSAGETRANSCEIVER_TIMEOUT";
            } else if (-4 == code) {
                return "MESSAGETRANSCEIVER_INVALID_SEQ";
            } else if (-101 == code) {
                return "MESSAGESENDER_ERROR_INIT";
            } else if (-102 == code) {
                return "MESSAGESENDER_ERROR_REMOTE_NOT_FOUND";
            } else if (-201 == code) {
                return "MESSAGEREADER_ERROR_INIT";
            } else if (-202 == code) {
                return "MESSAGEREADER_ERROR_STARTUP";
            } else if (-203 == code) {
                return "MESSAGEREADER_ERROR_STRING_CONVERSION";
            }
            // Any value not mapped above keeps its number, for example "*Unknown error code(-7)*".
            return "*Unknown error code(" + code + ")*";
        }

        /**
         * Create new instance of MessageTransceiverException with given message
         * and error code. The real message is "message [errorcode]"
         *
         * @param message message associated with the exception.
         * @param code error code.
         */
        public MessageTransceiverException(String message, int code) {
            // The result is "message[NAME]", so "Could not read!" with -3 becomes "Could not
            // read![MESSAGETRANSCEIVER_TIMEOUT]".
            super(message + "[" + parseCode(code) + "]");
        }

    }

    /**
     * Create a new instance of MessageTransceiver.
     *
     * @param identity the identity of this transceiver.
     *
     * @param loadPath the dir where the native library is located.
     */
    public MessageTransceiver(String identity, File loadPath) {
        // The lock on the class object makes all constructions take the load path one at a time.
        synchronized (MessageTransceiver.class) {
            this.identity = identity;
            if (null == this.binding) {
                // The DLL path is the absolute form of loadPath plus "\MessageTransceiver.dll", so
                // it only forms a Windows path. A null loadPath throws NullPointerException.
                this.binding = Native.loadLibrary(
                        loadPath.getAbsolutePath() + "\\MessageTransceiver.dll", NativeMessageTransceiver.class);
            }
        }
    }

    /**
     *
     * @return the current identity of this instance.
     */
    public String getIdentity() {
        return this.identity;
    }

    /**
     * Initialize the transceiver with this instances' identity.
     *
     * @return 0 (MESSAGETRANSCEIVER_OK) in case of success
     * @throws MessageTransceiverException In case of an error during
     * initialisation.
     */
    public int start() throws MessageTransceiverException {
        // Start must succeed before the mapped memory is set up. If it fails, the mapping step is
        // never tried.
        int result = this.binding.MessageTransceiver_StartW(new WString(this.identity));
        if (0 != result) {
            throw new MessageTransceiverException("Could not start transceiver with identity \""
                    + this.identity + "\"! ", result);
        }
        // Passing false maps the memory without writing valid entries, which is the non-writer
        // role. Use invalidSeqInit() for the writing side.
        result = this.binding.MessageTransceiver_InvalidSeqInit(false);
        if (0 != result) {
            throw new MessageTransceiverException("memory mapping failed with identity \""
                    + this.identity + "\"! ", result);
        }
        // Both native steps must return 0 to get here.
        return result;
    }

    /**
     * Initialize mapped invalid sequences, writing valid entries.
     *
     * @return 0 (MESSAGETRANSCEIVER_OK) in case of success
     * @throws MessageTransceiverException In case of an error during
     * initialisation.
     */
    public int invalidSeqInit() throws MessageTransceiverException {
        // Passing true writes valid entries into the mapped memory. This is the writer role, in
        // contrast to the false used by start().
        int result = this.binding.MessageTransceiver_InvalidSeqInit(true);
        if (0 != result) {
            throw new MessageTransceiverException("memory mapping failed with identity \""
                    + this.identity + "\"! ", result);
        }
        return result;
    }

    /**
     * Clear (fill with invalid entries) mapped memory.
     *
     * @throws MessageTransceiverException In case writing to mapped memory
     * fails.
     */
    public void invalidSeqClear() throws MessageTransceiverException {
        try {
            // The native clear returns no status, so a Java exception from the call is the only
            // failure signal. It is reported with the fixed code -4.
            this.binding.MessageTransceiver_InvalidSeqClear();
        } catch (Exception e) {
            // -4: MESSAGETRANSCEIVER_INVALID_SEQ
            throw new MessageTransceiverException("Could not write to mapped "
                    + "memory with identity \"" + this.identity + "\"! ",
                    -4);
        }
    }

    /**
     * Send a message to the destination with given identity.
     *
     * @param destination the identity of the message receiver.
     * @param message the message to be transmitted
     *
     * @return 0 in case of success.
     * @throws MessageTransceiverException In case of an error.
     */
    public int sendMessage(String destination, String message) throws MessageTransceiverException {
        // Destination and message go over as wide strings. A non-zero code raises an exception
        // that quotes both.
        int result = this.binding.MessageTransceiver_SendMessageW(new WString(destination),
                new WString(message));
        if (0 != result) {
            throw new MessageTransceiverException("Could not send \""
                    + message + "\" to \"" + destination + "\"! ", result);
        }
        return result;
    }

    /**
     * Send a message to the destination with given destination handle.
     *
     * @param destination HWND of the receiver.
     * @param message the message to be transmitted
     * @return 0 in case of success.
     * @throws MessageTransceiverException In case of an error.
     */
    public int sendMessageHWnd(long destination, String message) throws MessageTransceiverException {
        // The long handle is wrapped directly as a pointer-sized HWND with no check on the value.
        int result = this.binding.MessageTransceiver_SendMessageHWndW(new WinDef.HWND(new Pointer(destination)),
                new WString(message));
        if (0 != result) {
            throw new MessageTransceiverException("Could not send \""
                    + message + "\" to HWND=" + destination + "! ", result);
        }
        return result;
    }

    /**
     * Send a message to the destination with given id and wait for answer.
     *
     * @param destination the identity of the message receiver.
     * @param message the message to be transmitted
     *
     * @return answer or null in case no answer was returned.
     * @throws MessageTransceiverException In case of an error.
     */
    public String sendMessageBlocking(String destination, String message)
            throws MessageTransceiverException {
        // The one-element array is the out parameter for the status, because the return value
        // carries the answer.
        int[] result = new int[1];
        WString answer = this.binding.MessageTransceiver_SendMessageBlockingW(new WString(destination),
                new WString(message), result);
        // The status is checked before the answer is used. On any non-zero code the answer is
        // dropped and an exception is raised.
        if (0 != result[0]) {
            throw new MessageTransceiverException("Could not send (blocking) \"" + message +
                    "\" to \"" + destination + "\"! ", result[0]);
        }
        // A null answer means no reply and stays null; it is never turned into an empty string.
        return answer != null ? answer.toString() : null;
    }

    /**
     * Send a message to the destination with given id and wait for answer
     * with a timeout.
     *
     * @param destination the identity of the message receiver.
     * @param message the message to be transmitted
     * @param timeoutS number of seconds until we give up.
     * @return answer or null in case no answer was returned.
     * @throws MessageTransceiverException In case of an error.
     */
    public String sendMessageBlocking(String destination, String message, int timeoutS)
            throws MessageTransceiverException {
        int[] result = new int[1];
        // timeoutS is passed unchanged to the native call in seconds. Status and null handling
        // match the overload without a timeout.
        WString answer = this.binding.MessageTransceiver_SendMessageBlockingWithTimeoutW(new WString(destination),
                new WString(message), timeoutS, result);
        if (0 != result[0]) {
            throw new MessageTransceiverException("Could not send (blocking, with timeout) \"" + message +
                    "\" to \"" + destination + "\"! ", result[0]);
        }
        return answer != null ? answer.toString() : null;
    }

    /**
     * Lookup the destination handle for a receiver with the given identity.
     *
     * @param destination identity of the receiver.
     * @return HWND to be used in sendMessageHWnd().
     */
    public long lookupDestination(String destination) {
        // The native int is widened to long with sign extension. No status check happens here, so
        // the raw native value is returned as is.
        return this.binding.MessageTransceiver_LookupDestinationW(new WString(destination));
    }

    /**
     * Read the (first) next message.
     *
     * @return string that was read.
     * @throws MessageTransceiverException In case of an error.
     */
    public String ReadMessage() throws MessageTransceiverException {
        int[] result = new int[1];
        // The wide read variant is used, so the text comes back as UTF-16 through WString.
        WString answer = this.binding.MessageTransceiver_ReadMessageW(result);
        // A non-zero status raises an exception and discards any returned text.
        if (0 != result[0]) {
            throw new MessageTransceiverException("Could not read!", result[0]);
        }
        return answer != null ? answer.toString() : null;
    }

    /**
     * Read the (first) next message with header info.
     *
     * @return string that was read.
     * @throws MessageTransceiverException In case of an error.
     */
    public String ReadMessageWithHeader() throws MessageTransceiverException {
        int[] result = new int[1];
        // Same out-parameter and null handling as ReadMessage; the header info stays in the
        // returned text.
        WString answer = this.binding.MessageTransceiver_ReadMessageWithHeaderW(result);
        if (0 != result[0]) {
            throw new MessageTransceiverException("Could not read (with header)!", result[0]);
        }
        return answer !=null ? answer.toString() : null;
    }

}
