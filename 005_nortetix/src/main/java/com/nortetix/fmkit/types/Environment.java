package com.nortetix.fmkit.types;

/**
 * The environment that the kit runs in, see {@link FMType#ENVIRONMENT}.
 */
public enum Environment
{
    /** Loaded by FileMaker as a plug-in. */
    Plugin
}
