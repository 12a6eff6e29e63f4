package com.nortetix.fmkit;

/**
 * The calls that the plug-in makes to its host through {@link PluginContext#callback}.
 * Strings go as an int32 byte length (-1 for null) followed by UTF-16LE bytes; byte arrays as an
 * int32 length followed by the bytes; handles as int64.
 */
public enum CodeToParent
{
    /** row vector handle → int */
    getRowVectSize,
    /** row vector handle → boolean */
    isRowVectEmpty,
    /** row vector handle, int index → data vector handle */
    getRowVectData,
    /** data vector handle → int */
    getDataVectSize,
    /** data vector handle, int position → data handle */
    getDataVectData,
    /** data handle → boolean */
    isDataEmpty,
    /** data handle → string: the FileMaker type name (text, number, date, time, timestamp, container) */
    getDataType,
    /** data handle → string */
    getDataAsText,
    /** data handle → string: the number in plain decimal notation, empty when there is none */
    getDataAsNumber,
    /** data handle → int64 milliseconds since the epoch */
    getDataAsTimestamp,
    /** data handle → string name, string content type, bytes */
    getDataAsBinary,
    /** string → text handle */
    newText,
    /** text handle → string */
    getText,
    /** string name, string content type, bytes → binary handle */
    newBinary,
    /** data handle, text handle */
    setDataText,
    /** data handle, string: the number in decimal notation */
    setDataNumber,
    /** data handle, int64 milliseconds since the epoch */
    setDataTimestamp,
    /** data handle, binary handle */
    setDataBinary
}
