/*
 * Defines the single operation every logger exposes: accepting one message string.
 */
package com.sybefen.j4log;

public interface J4Log {
    void log(String message);
}
