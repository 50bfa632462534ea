/*
 * Pairs an error category with a message; the one-argument constructor sets the category to
 * generic.
 */
package com.zalvivan.android.hs2btlib.core.transport.model;

public class HSError {
    public enum Types{
        invalidInput,
        inProgress,
        notReady,
        notFound,
        notSupportedByOS,
        generic,
        inherited
    }

    public final Types type;
    public final String message;

    public HSError(String message){
        this.type = Types.generic;
        this.message = message;
    }

    public HSError(Types type, String message){
        this.type = type;
        this.message = message;
    }
}
