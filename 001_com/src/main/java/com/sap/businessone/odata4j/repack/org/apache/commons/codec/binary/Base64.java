package com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary;

/**
 * The repackaged commons-codec Base64 that JdpaCipherImpl imports: commons-codec's own.
 */
public class Base64 extends org.apache.commons.codec.binary.Base64 {
}
