/*
 * Contract for a tag wrapper that exchanges one raw command for its reply.
 */
package com.belsavex.nfc;

public interface INFCTag {
    byte[] Transceive(byte[] command);
}
