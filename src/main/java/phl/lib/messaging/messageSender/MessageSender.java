package phl.lib.messaging.messageSender;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;

/**
 * A class for sending single messages via windows to a destination.
 *
 *
 */
public class MessageSender {

    /**
     * The JNI binding to the native MessageSender.dll
     */
    private NativeMessageSender binding;

    /**
     * The identity of the sender.
     */
    private String identity;

    /**
     * This is the interface to the native JNI library for MessageSender via
     * JNA.
     *
     *
     */
    private interface NativeMessageSender extends Library {

        /**
         * Initialize the sender for ascii strings.
         *
         * @param identity the identity of the sender.
         * @return 0 (MESSAGESENDER_OK) in case of success
         */
        int MessageSender_StartA(String identity);

        /**
         * Initialize the sender for wide strings.
         *
         * @param identity the identity of the sender (string for direct
         * sending).
         * @return 0 (MESSAGESENDER_OK) in case of success
         */
        int MessageSender_StartW(WString identity);

        /**
         * The A and W forms come in pairs. The Java methods of this class call only the W forms,
         * so all text is passed as WString.
         */
        int MessageSender_SendMessageA(String destination, String message);

        int MessageSender_SendMessageW(WString destination, WString message);

        int MessageSender_SendMessageHWndA(WinDef.HWND destination, String message);

        int MessageSender_SendMessageHWndW(WinDef.HWND destination, WString message);

        int MessageSender_LookupDestinationA(String destination);

        int MessageSender_LookupDestinationW(WString destination);
    }

    /**
     * Exception class for all exceptions coming from within instances of this
     * class.
     *
     */
    public static class MessageSenderException extends Exception {

        /**
         * Parse the codes returned from the native library and return a string
         * with a human-readable error description for a given error code.
         *
         * @param code error code
         * @return string with human-readable description if known code.
         */
        static String parseCode(int code) {
            // Sender codes are 0 for success and -101 or -102 for failures; any other value gets
            // the generic text.
            if (0 == code) {
                return "MESSAGESENDER_OK";
            } else if (-101 == code) {
                return "MESSAGESENDER_ERROR_INIT";
            } else if (-102 == code) {
                return "MESSAGESENDER_ERROR_REMOTE_NOT_FOUND";
            }
            return "*Unknown error code(" + code + ")*";
        }

        /**
         * Create new instance of MessageSenderException with given message and
         * error code. The real message is "message [errorcode]"
         *
         * @param message message associated with the exception.
         * @param code error code.
         */
        public MessageSenderException(String message, int code) {
            // The result is "message[NAME]", so -102 after "Could not send \"x\" to \"y\"! " gives
            // "...! [MESSAGESENDER_ERROR_REMOTE_NOT_FOUND]".
            super(message + "[" + parseCode(code) + "]");
        }

    }

    /**
     * Create a new instance of MessageSender.
     *
     * @param identity the identity of this sender.
     *
     * @param loadPath the dir where the native library is located.
     */
    public MessageSender(String identity, File loadPath) {
        // The class-level lock serializes construction across all instances, so library loads
        // never overlap.
        synchronized (MessageSender.class) {
            this.identity = identity;
            if (null == this.binding) {
                // The path is joined with a Windows backslash after resolving loadPath to an
                // absolute path; a null loadPath throws NullPointerException.
                this.binding = Native.loadLibrary(
                        loadPath.getAbsolutePath() + "\\MessageSender.dll", NativeMessageSender.class);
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
     * Initialize the sender with this instances' identity.
     *
     * @return 0 (MESSAGESENDER_OK) in case of success
     * @throws MessageSenderException In case of an error during
     * initialisation.
     */
    public int start() throws MessageSenderException {
        // The identity is sent as a wide string. A non-zero status becomes an exception that
        // carries the identity in its text.
        int result = this.binding.MessageSender_StartW(new WString(this.identity));
        if (0 != result) {
            throw new MessageSenderException("Could not start sender with identity \""
                    + this.identity + "\"! ", result);
        }
        return result;
    }

    /**
     * Send a message to the destination with given identity.
     *
     * @param destination the identity of the message receiver.
     * @param message the message to be transmitted
     *
     * @return 0 in case of success.
     * @throws MessageSenderException In case of an error.
     */
    public int sendMessage(String destination, String message) throws MessageSenderException {
        // Both destination and message are wrapped as WString. The message text is repeated in any
        // exception, so long payloads make long exception messages.
        int result = this.binding.MessageSender_SendMessageW(new WString(destination),
                new WString(message));
        if (0 != result) {
            throw new MessageSenderException("Could not send \"" + message + "\" to \""
                    + destination + "\"! ", result);
        }
        return result;
    }

    /**
     * Send a message to the destination with given destination handle.
     *
     * @param destination HWND of the receiver.
     * @param message the message to be transmitted
     * @return 0 in case of success.
     * @throws MessageSenderException In case of an error.
     */
    public int sendMessageHWnd(long destination, String message) throws MessageSenderException {
        // The long handle is wrapped as a raw pointer value in an HWND with no check on the value.
        int result = this.binding.MessageSender_SendMessageHWndW(new WinDef.HWND(new Pointer(destination)),
                new WString(message));
        if (0 != result) {
            throw new MessageSenderException("Could not send \""
                    + message + "\" to HWND=" + destination + "! ", result);
        }
        return result;
    }

    /**
     * Lookup the destination for a receiver with the given identity.
     *
     * @param destination identity of the receiver.
     * @return the native result, 0 in case of success.
     * @throws MessageSenderException In case of an error.
     */
    public long lookupDestination(String destination) throws MessageSenderException {
        // Any non-zero native result raises an exception that names the looked-up identity.
        int result = this.binding.MessageSender_LookupDestinationW(new WString(destination));
        if (0 != result) {
            throw new MessageSenderException("Could not lookup destination \"" + destination + "\"! ", result);
        }
        return result;
    }

}
