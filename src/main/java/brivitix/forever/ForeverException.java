/*
 * Unchecked registry error. It either carries a message built from a target name and one of two
 * error codes, or wraps a lower-level exception.
 */
package brivitix.forever;

class ForeverException extends RuntimeException {
    final static int PROVIDER_NOT_FOUND = 1;
    final static int PROVIDER_NAME_INVALID = 2;

    ForeverException(String targetName, int errorCode) {
        super(getErrorMessage(targetName, errorCode));
    }

    ForeverException(Exception e) {
        super(e);
    }

    private static String getErrorMessage(String targetName, int errorCode) {
        switch (errorCode) {
            case PROVIDER_NOT_FOUND:
                return targetName + " not found in forever";
            case PROVIDER_NAME_INVALID:
                return targetName + " is a invalid name";
            // Any code other than the two above gives an empty message.
            default:
                return "";
        }
    }

}
