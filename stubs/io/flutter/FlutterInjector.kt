// Stand-in for the Flutter engine's injector and loader: the engine is a host that no registry
// here serves. Only the members that ScreenshotSaver calls; the bundle path is the app's
// convention, "flutter_assets" inside the APK's assets.
package io.flutter

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector()

        fun instance(): FlutterInjector = instance
    }
}

class FlutterLoader {
    fun findAppBundlePath(): String = "flutter_assets"
}
