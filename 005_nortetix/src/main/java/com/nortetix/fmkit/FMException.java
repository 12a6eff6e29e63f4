package com.nortetix.fmkit;

/**
 * An error to be reported to FileMaker, with the error code that FileMaker is given.
 */
public class FMException
    extends RuntimeException
{
    private final short errorCode;

    public FMException( short errorCode, String message )
    {
        super( message );
        this.errorCode = errorCode;
    }

    public short getErrorCode()
    {
        return errorCode;
    }
}
