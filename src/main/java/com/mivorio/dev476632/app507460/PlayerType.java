package com.mivorio.dev476632.app507460;

/**
 * How a podcast episode is played by default (preference DEFAULT_PLAY_MODE, whose entry values
 * are these names): streamed at once, or downloaded to the cache first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
