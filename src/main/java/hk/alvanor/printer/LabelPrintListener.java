/*
 * Callback for the outcome of a print job, together with the result codes it receives and a lookup
 * that turns a code into a localized message.
 */
package hk.alvanor.printer;

import android.content.Context;

/**
 * To handle printing success or failure.
 */
public interface LabelPrintListener {
    /**
     * The result is meant to be one of the LabelResult codes, though getMessage accepts any
     * integer.
     */
    void onLabelPrintFinish(int result);

    class LabelResult {
        /**
         * 256 is what OutputStreamConnection.readStatus returns when no status byte arrives within
         * its 5-second wait.
         */
        public static final int RESULT_SUCCESS_NO_RESULT_RETURNED = 256;
        public static final int RESULT_SUCCESS = 32;

        /**
         * Failure codes 257 to 264 are consecutive, while the cover and paper codes are small
         * values like RESULT_SUCCESS.
         */
        public static final int RESULT_FAIL = 257;
        public static final int RESULT_FAIL_CONNECTION_TIMEOUT = 258;
        public static final int RESULT_FAIL_CONNECTION_LOST = 259;
        public static final int RESULT_FAIL_LABEL_SIZE_NOT_DECLARED = 260;
        public static final int RESULT_FAIL_PRINTER_NOT_FOUND_BT = 261;
        public static final int RESULT_FAIL_PRINTER_NOT_FOUND_USB = 262;
        public static final int RESULT_FAIL_USB_PERMISSION_NOT_GRANTED = 263;
        public static final int RESULT_FAIL_PRINTER_NOT_CONFIGURED = 264;
        public static final int RESULT_FAIL_COVER_OPENED = 17;
        public static final int RESULT_FAIL_OUT_OF_PAPER = 20;

        /**
         * Maps a code to a string resource and resolves it with the context; unknown codes share
         * RESULT_FAIL's generic message, so 999 returns the same text as 257.
         */
        public static String getMessage(Context context, int resultCode) {
            int messageId;

            switch (resultCode) {
                case RESULT_FAIL_COVER_OPENED:
                    messageId = R.string.connection_fail_cover_opened;
                    break;
                case RESULT_SUCCESS_NO_RESULT_RETURNED:
                    messageId = R.string.connection_successful_no_result;
                    break;
                case RESULT_SUCCESS:
                    messageId = R.string.connection_successful;
                    break;
                case RESULT_FAIL_OUT_OF_PAPER:
                    messageId = R.string.connection_fail_no_paper;
                    break;
                case RESULT_FAIL_CONNECTION_TIMEOUT:
                    messageId = R.string.connection_fail_timeout;
                    break;
                case RESULT_FAIL_CONNECTION_LOST:
                    messageId = R.string.connection_fail_lost;
                    break;
                case RESULT_FAIL_LABEL_SIZE_NOT_DECLARED:
                    messageId = R.string.connection_fail_label_size;
                    break;
                case RESULT_FAIL_PRINTER_NOT_FOUND_BT:
                    messageId = R.string.connection_fail_not_found_bt;
                    break;
                case RESULT_FAIL_PRINTER_NOT_CONFIGURED:
                    messageId = R.string.connection_fail_not_configured;
                    break;
                case RESULT_FAIL_PRINTER_NOT_FOUND_USB:
                    messageId = R.string.connection_fail_not_found_usb;
                    break;
                case RESULT_FAIL_USB_PERMISSION_NOT_GRANTED:
                    messageId = R.string.connection_fail_usb_permission_not_granted;
                    break;
                case RESULT_FAIL:
                default:
                    messageId = R.string.connection_fail;
                    break;
            }

            return context.getString(messageId);
        }
    }
}
