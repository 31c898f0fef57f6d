package com.torvito.google;

import androidx.core.content.FileProvider;

/** FileProvider for match-result images. */
public final class TorviToResultProvider extends FileProvider {
}
