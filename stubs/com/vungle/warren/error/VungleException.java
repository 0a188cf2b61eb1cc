// Stand-in for the Vungle SDK (ad service, not rebuilt): called members only.
package com.vungle.warren.error;

public class VungleException extends Exception {
    private final int exceptionCode;

    public VungleException(int code) {
        super("Vungle error " + code);
        exceptionCode = code;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
