package phl.lib.messaging.messageReader;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

import java.io.File;

/**
 * A class for reading messages via windows and passing them up to higher
 * functionality.
 *
 *
 */
public class MessageReader {

    /**
     * The JNI binding to the native MessageReader.dll
     */
    private NativeMessageReader binding;

    /**
     * The identity of the reader to be used with a message sender.
     */
    private String identity;

    /**
     * This is the interface to the native JNI library for MessageReader via
     * JNA.
     *
     *
     */
    private interface NativeMessageReader extends Library {

        /**
         * Initialize the reader for ascii strings.
         *
         * @param identity the identity of the reader.
         * @return 0 (MESSAGEREADER_OK) in case of success, otherwise error code
         */
        int MessageReader_StartA(String identity);

        /**
         * Initialize the reader for wide strings.
         *
         * @param identity the identity of the reader.
         * @return 0 (MESSAGEREADER_OK) in case of success, otherwise error code
         */
        int MessageReader_StartW(WString identity);

        /**
         * Read a message and return it as ascii string. A null string is
         * returned if no message from the reader's identity is fetched.
         *
         * @param result (needed as return value in JNA) 0 (MESSAGEREADER_OK) in
         * case of success, otherwise error code
         * @return message.
         */
        WString MessageReader_ReadMessageA(int[] result);

        /**
         * Read a message and return it as wide string. A null string is
         * returned if no message from the reader's identity is fetched.
         *
         * @param result (needed as return value in JNA) 0 (MESSAGEREADER_OK) in
         * case of success, otherwise error code
         * @return message
         */
        WString MessageReader_ReadMessageW(int[] result);

        /**
         * Read a message and return it as ascii string.
         *
         * A null string is returned if no message from the reader's identity is
         * fetched.
         *
         * @param result (needed as return value in JNA) 0 (MESSAGEREADER_OK) in
         * case of success, otherwise error code
         * @return message with header
         */
        WString MessageReader_ReadMessageWithHeaderA(int[] result);

        /**
         * Read a message and return it as wide string.
         *
         * A null string is returned if no message from the reader's identity is
         * fetched.
         *
         * @param result (needed as return value in JNA) 0 (MESSAGEREADER_OK) in
         * case of success, otherwise error code
         * @return message with header
         */
        WString MessageReader_ReadMessageWithHeaderW(int[] result);
    }

    /**
     * Exception class for all exceptions coming from within instances of this
     * class.
     *
     */
    public static class MessageReaderException extends Exception {

        /**
         * Parse the codes returned from the native library and return a string
         * with a human-readable error description for a given error code.
         *
         * @param code error code
         * @return string with human-readable description if known code.
         */
        static String parseCode(int code) {
            // Codes from the native reader are 0 for success and -201 to -203 for failures; any
            // other value falls through to the generic text below.
            if (0 == code) {
                return "MESSAGEREADER_OK";
            } else if (-201 == code) {
                return "MESSAGEREADER_ERROR_INIT";
            } else if (-202 == code) {
                return "MESSAGEREADER_ERROR_STARTUP";
            } else if (-203 == code) {
                return "MESSAGEREADER_ERROR_STRING_CONVERSION";
            }
            // An unmapped code keeps its number in the text, so -5 yields "*Unknown error
            // code(-5)*" instead of losing the value.
            return "*Unknown error code(" + code + ")*";
        }

        /**
         * Create new instance of MessageReaderException with given message and
         * error code. The real message is "message [errorcode]"
         *
         * @param message message associated with the exception.
         * @param code error code.
         */
        public MessageReaderException(String message, int code) {
            // The code name is appended right after the text, so "Could not read message! " with
            // -201 becomes "Could not read message! [MESSAGEREADER_ERROR_INIT]". Keep the trailing
            // space in caller messages.
            super(message + "[" + parseCode(code) + "]");
        }

    }

    /**
     * Create a new instance of MessageReader.
     *
     * @param identity the identity that we register with the (Windows) os.
     *
     * @param loadPath the dir where the native library is located.
     */
    public MessageReader(String identity, File loadPath) {
        // The class-level lock makes constructions on different threads assign and load one after
        // another, never at the same time.
        synchronized (MessageReader.class) {
            this.identity = identity;
            if (null == this.binding) {
                // The path is built with a Windows backslash. A relative loadPath is first
                // resolved against the working directory, so "lib" becomes "<working
                // dir>\lib\MessageReader.dll". A null loadPath throws NullPointerException here.
                this.binding = Native.loadLibrary(
                        loadPath.getAbsolutePath() + "\\MessageReader.dll", NativeMessageReader.class);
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
     * Initialise the Reader for the given identity. After start() successfully
     * returns this application is discoverable via windows.
     *
     * @return 0 (MESSAGEREADER_OK) in case of success
     * @throws MessageReaderException In case of an error during initialisation.
     */
    public int start() throws MessageReaderException {
        // The wide entry point is used so the identity reaches the native side as UTF-16. Any
        // non-zero code is turned into an exception, so a normal return is 0.
        int result = this.binding.MessageReader_StartW(new WString(this.identity));
        if (0 != result) {
            throw new MessageReaderException("Could not start reader with identity \""
                    + this.identity + "\"! ", result);
        }
        return result;
    }

    /**
     * Read a message.
     *
     * @return the message, or null if none was fetched.
     * @throws MessageReaderException In case of an error.
     */
    public String readMessage() throws MessageReaderException {
        // A one-element array acts as the out parameter for the native status code, which the
        // return value cannot carry alongside the message.
        int[] result = new int[1];
        WString message = this.binding.MessageReader_ReadMessageW(result);
        // The status must be checked before the message is used; on failure the message is
        // discarded.
        if (0 != result[0]) {
            throw new MessageReaderException("Could not read message! ", result[0]);
        }
        // A null WString means no message was fetched, and it is passed on as null rather than as
        // an empty string.
        if (null != message) {
            return message.toString();
        }
        return null;
    }

    /**
     * Read a message including header.
     *
     * @return the message with header, or null if none was fetched.
     * @throws MessageReaderException In case of an error.
     */
    public String readMessageWithHeader() throws MessageReaderException {
        int[] result = new int[1];
        // Same status and null handling as readMessage, but the header is kept in the returned
        // text.
        WString message = this.binding.MessageReader_ReadMessageWithHeaderW(result);
        if (0 != result[0]) {
            throw new MessageReaderException("Could not read (with header)! ", result[0]);
        }
        if (null != message) {
            return message.toString();
        }
        return null;
    }

}
