/*
 * Maps a fixed set of int codes to enum constants and back: toValue returns the code given to each
 * constant, and parse turns -1 through 2 into the matching constant.
 */
package com.welbelor.mocaa.client;

public enum GetPlayGameServiceType {
    Null(-1), NotUsing(0), Using(1), UserCanceled(2);

    private final int mValue;

    GetPlayGameServiceType(int value) {
        mValue = value;
    }

    public int toValue() {
        return mValue;
    }

    /**
     * Inverse of toValue; any value outside -1..2, such as 3, throws RuntimeException instead of
     * returning null.
     */
    public static GetPlayGameServiceType parse(int value) {
        GetPlayGameServiceType type = null;

        switch (value) {
            case -1:
                type = Null;
                break;
            case 0:
                type = NotUsing;
                break;
            case 1:
                type = Using;
                break;
            case 2:
                type = UserCanceled;
                break;
            default:
                throw new RuntimeException("value is invalid");
        }
        return type;
    }
}
