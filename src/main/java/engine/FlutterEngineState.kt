/*
 * Holds the FlutterJNI instance for an engine.
 */
package engine

import io.flutter.embedding.engine.FlutterJNI

class FlutterEngineState(@JvmField val flutterJni: FlutterJNI)
