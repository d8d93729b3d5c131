package com.dorrotia.stockagent2;

/**
 * The main screen. All of its behaviour lives in MainActivityBase.
 */
public class MainActivity extends MainActivityBase {
}
