// Stand-in for the Flutter engine's FlutterJNI, which is not served: it only counts font prefetches.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public int prefetchCalls;

    public void prefetchDefaultFontManager() {
        prefetchCalls++;
    }
}
