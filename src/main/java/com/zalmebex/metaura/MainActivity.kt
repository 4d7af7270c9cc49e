/*
 * Hosts Flutter content in an Android activity, adding nothing beyond FlutterActivity's inherited
 * behavior.
 */
package com.zalmebex.metaura

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
