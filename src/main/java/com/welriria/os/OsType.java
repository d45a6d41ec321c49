/*
 * Declares four operating-system constants: WINDOWS, MAC, LINUX and UNKNOWN.
 */
package com.welriria.os;

public enum OsType {

    WINDOWS,
    MAC,
    LINUX,
    UNKNOWN;
}
