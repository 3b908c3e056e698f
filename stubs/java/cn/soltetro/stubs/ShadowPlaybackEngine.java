/*
 * Stand-in for the native library libinternetradio-jni, which is not in this repository: a
 * Robolectric shadow of PlaybackEngine, listed in src/test/resources/robolectric.properties.
 * Robolectric then instruments PlaybackEngine, its System.loadLibrary does nothing, and each native
 * the code calls runs the method of the same name here.
 */
package cn.soltetro.stubs;

import org.robolectric.annotation.Implements;

import cn.soltetro.utils.PlaybackEngine;

@Implements(PlaybackEngine.class)
public class ShadowPlaybackEngine {
}
