/* Stand-in for React Native's view manager type: this app supplies none. */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
