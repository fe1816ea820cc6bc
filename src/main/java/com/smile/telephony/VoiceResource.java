package com.smile.telephony;

/**
 * Marks a port that carries voice to a local user.
 */
public interface VoiceResource {
}
