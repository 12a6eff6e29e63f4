/*
 * Two operating-system kinds, WINDOWS and LINUX, with no other data.
 */
package com.velvera.plugin.vspherewebclient.register.share.enume;

public enum ToolType {
    WINDOWS,
    LINUX;
}
