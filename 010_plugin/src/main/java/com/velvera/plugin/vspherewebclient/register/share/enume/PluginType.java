/*
 * Tags each Plugin implementation; SSM, CIM and Redfish each return one from getType.
 */
package com.velvera.plugin.vspherewebclient.register.share.enume;

public enum PluginType {
    SSM, CIM, REDFISH;
}
