package com.Valravia.SoundsRingtones;

/**
 * How a linked track is played: streamed, or downloaded into the cache first. The names are the
 * values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
