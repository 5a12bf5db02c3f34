// Stand-in for AppLovin's AppLovinSdkSettings: the game uses the default settings only.
package com.applovin.sdk;

public class AppLovinSdkSettings {
}
