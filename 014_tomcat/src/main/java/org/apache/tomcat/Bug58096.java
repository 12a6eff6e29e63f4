/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package org.apache.tomcat;

public class Bug58096 {
}
