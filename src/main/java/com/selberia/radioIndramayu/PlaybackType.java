package com.selberia.radioIndramayu;

public enum PlaybackType {
    STREAM
}
