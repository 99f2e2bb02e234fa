// Stand-in for React Native's ViewManager: see stubs/com/facebook/react/bridge/Bridge.kt.
package com.facebook.react.uimanager

/**
 * Declares no members, unlike React Native's, which requires getName and createViewInstance.
 */
abstract class ViewManager<T, C>
