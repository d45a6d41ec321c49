/*
 * The operations that a request or a response names in its operation field.
 */
package com.welriria.smartbox.data;

public enum Operation {
    GET_INFO, GET_PROVIDERS, GET_TERMINALS, GET_CERTIFICATES, GET_SIGNED_XML, ON_OPEN_EVENT
}
