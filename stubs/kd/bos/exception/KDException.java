/* Stand-in for the host platform: an unchecked exception carrying an ErrorCode; its message is the code's message filled with the arguments. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String message(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String text = errorCode.getMessage();
        if (text != null && args != null && args.length > 0) {
            try {
                return String.format(text, args);
            } catch (RuntimeException e) {
                return text;
            }
        }
        return text;
    }
}
